package com.dorderio.core.fragment

import android.content.res.ColorStateList
import android.util.TypedValue
import android.view.View
import androidx.core.content.ContextCompat

/**
 * A dialog listing where something can come from ([FileSourceItem]s): each row shows the source's
 * icon, tinted, and its title; a tap goes to [onItemClick].
 */
abstract class FileSourceDialog<T : FileSourceItem> : RecyclerDialogFragment<T>() {

    /** The sources to list */
    abstract override val initialItems: List<T>

    /** The dialog's name, as analytics knows it */
    abstract override val title: String

    /** The tint of the icons: a colour resource, a colour attribute or 0 for none */
    open fun getDefaultIconTint(): Int = 0

    /** The tint of the icon of [item] at [position]: a colour resource, a colour attribute or 0 */
    open fun getIconTint(position: Int, item: FileSourceItem): Int = getDefaultIconTint()

    /** The sources don't change: they are shown at once and never fetched */
    override val cache: List<T>
        get() = initialItems

    override val ignoresCache: Boolean
        get() = false

    override val needsRefresh: Boolean
        get() = false

    override fun fetchItems() {
        setItems(initialItems)
        completeRefresh()
    }

    override fun createViewHolder(v: View, viewType: Int): com.dorderio.core.base.recycler.ItemViewHolder<T> =
        FileSourceViewHolder(this, v) { position, item -> tintColor(getIconTint(position, item)) }

    override fun createHeaderViewHolder(v: View, viewType: Int): com.dorderio.core.base.recycler.ItemViewHolder<T> = createViewHolder(v, viewType)

    /** Resolves a tint given as a colour resource or a colour attribute */
    private fun tintColor(tint: Int): ColorStateList? {
        if (tint == 0)
            return null
        val context = requireContext()
        val value = TypedValue()
        return if (context.theme.resolveAttribute(tint, value, true)) {
            if (value.resourceId != 0) ContextCompat.getColorStateList(context, value.resourceId)
            else ColorStateList.valueOf(value.data)
        } else ContextCompat.getColorStateList(context, tint)
    }
}
