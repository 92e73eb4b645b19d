package com.dorderio.core.fragment

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.dorderio.core.base.recycler.HeaderItemDecoration

/**
 * A list screen whose items fall in sections: an item whose section title differs from the
 * previous item's starts a section, and the title is drawn above it.
 */
abstract class SectionedRecyclerScreenFragment<T> : RecyclerScreenFragment<T>() {

    /** The title of the section of the item at [position] */
    abstract fun getHeaderTitle(position: Int): String

    /** True if the item at [position] starts a section */
    open fun hasHeader(position: Int): Boolean =
        position == 0 || getHeaderTitle(position) != getHeaderTitle(position - 1)

    /** The view over the list that follows its sections (a tab bar), if the screen has one */
    open val headerView: View?
        get() = null

    /** The icon drawn beside the title of the section starting with [item] at [position]; 0 for none */
    open fun getHeaderIconRes(position: Int, item: T): Int = 0

    /** The height, in px, of the title of the section starting at [position]; 0 to fit the title's text */
    open fun getHeaderHeight(position: Int): Int = 0

    override fun getItemTitle(position: Int): String? =
        if (position in items.indices) getHeaderTitle(position) else null

    override fun initContent(savedInstanceState: Bundle?) {
        super.initContent(savedInstanceState)
        recyclerView.addItemDecoration(HeaderItemDecoration(this))
    }

    /** A row of a section */
    abstract inner class SectionViewHolder(itemView: View, clickable: Boolean = true) : ItemViewHolder(itemView, clickable)

    /** The text the default row ([SectionRowViewHolder]) shows for [item]: the item's own text unless the screen says otherwise */
    open fun getItemText(item: T): CharSequence = item.toString()

    /** The rows a screen makes no holder of its own for: [SectionRowViewHolder] */
    override fun createViewHolder(v: View, viewType: Int): com.dorderio.core.base.recycler.ItemViewHolder<T> =
        SectionRowViewHolder(v)

    /** The default row of a section: the item's text ([getItemText]) in the row's first text view */
    open inner class SectionRowViewHolder(itemView: View) : SectionViewHolder(itemView) {
        private val textView: TextView? = firstTextView(itemView)

        private fun firstTextView(view: View): TextView? = when (view) {
            is TextView -> view
            is ViewGroup -> (0 until view.childCount).asSequence().mapNotNull { firstTextView(view.getChildAt(it)) }.firstOrNull()
            else -> null
        }

        override fun bind(position: Int, item: T) {
            super.bind(position, item)
            textView?.text = getItemText(item)
        }
    }
}
