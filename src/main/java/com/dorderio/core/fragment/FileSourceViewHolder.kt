package com.dorderio.core.fragment

import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import com.dorderio.core.base.recycler.ItemViewHolder
import com.dorderio.core.base.recycler.Recycler

/**
 * A row of a list of options or sources ([FileSourceItem]s), in android's one-line row: the item's icon, tinted
 * with [iconTint] of its position, at the start of its title; a tap goes to the list's onItemClick. A row whose
 * layout has no title view (a fixed text) is left as its layout shows it.
 */
class FileSourceViewHolder<T> @JvmOverloads constructor(
    recycler: Recycler<T>,
    itemView: View,
    private val iconTint: (Int, FileSourceItem) -> ColorStateList? = { _, _ -> null }
) : ItemViewHolder<T>(recycler, itemView, true) {

    private val textView: TextView? = itemView.findViewById(android.R.id.text1)

    override fun bind(position: Int, item: T) {
        val source = item as FileSourceItem
        val textView = textView ?: return
        val context = itemView.context
        textView.text = source.title ?: source.titleId?.let { context.getString(it) }
        itemView.contentDescription = source.contentDescription

        val icon: Drawable? = source.icon ?: source.iconId?.takeIf { it != 0 }?.let { ContextCompat.getDrawable(context, it) }
        val tinted = icon?.mutate()?.let { drawable ->
            val tint = iconTint(position, source)
            DrawableCompat.wrap(drawable).also { if (tint != null) DrawableCompat.setTintList(it, tint) }
        }
        textView.compoundDrawablePadding = (16 * context.resources.displayMetrics.density).toInt()
        textView.setCompoundDrawablesRelativeWithIntrinsicBounds(tinted, null, null, null)
    }

    override fun recycle() {
        textView?.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null)
        super.recycle()
    }
}
