package com.dorderio.core.base.recycler

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.flyers.R
import java.lang.ref.WeakReference

/**
 * The adapter of a [Recycler]: its headers, then the empty row while there is nothing to show,
 * then its items, then its footers. Rows are inflated from the recycler's layouts and bound by its
 * holders.
 */
class RecyclerAdapter<T>(recycler: Recycler<T>) : RecyclerView.Adapter<RecyclerViewHolder<T>>() {

    private var recyclerRef = WeakReference(recycler)

    /** View types seen at header and footer positions, whose holders come from createHeaderViewHolder */
    private val outerViewTypes = hashSetOf(Recycler.VIEW_TYPE_HEADER, Recycler.VIEW_TYPE_FOOTER)

    private val recycler: Recycler<T>?
        get() = recyclerRef.get()

    init {
        // Set before the adapter is attached to the list, as RecyclerView requires.
        setHasStableIds(recycler.stableIds())
    }

    override fun getItemId(position: Int): Long = recycler?.getStableItemId(position) ?: RecyclerView.NO_ID

    /** Attaches the adapter to [recycler] again and forgets the view types seen so far */
    fun reset(recycler: Recycler<T>) {
        recyclerRef = WeakReference(recycler)
        outerViewTypes.retainAll(setOf(Recycler.VIEW_TYPE_HEADER, Recycler.VIEW_TYPE_FOOTER))
    }

    private fun shownItemCount(recycler: Recycler<T>): Int = if (recycler.isContentHidden) 0 else recycler.items.size

    override fun getItemCount(): Int {
        val recycler = recycler ?: return 0
        return recycler.headerCount + (if (recycler.showsEmptyItem) 1 else 0) + shownItemCount(recycler) + recycler.footerCount
    }

    override fun getItemViewType(position: Int): Int {
        val recycler = recycler ?: return Recycler.VIEW_TYPE_ITEM
        val headerCount = recycler.headerCount
        if (position < headerCount)
            return recycler.getHeaderViewType(position).also { outerViewTypes.add(it) }

        var index = position - headerCount
        if (recycler.showsEmptyItem) {
            if (index == 0)
                return recycler.emptyViewType
            index--
        }

        val shown = shownItemCount(recycler)
        return if (index < shown) recycler.getItemViewType(index)
        else recycler.getFooterViewType(index - shown).also { outerViewTypes.add(it) }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerViewHolder<T> {
        val recycler = recycler ?: throw IllegalStateException("The recycler of this adapter is gone")
        return if (viewType == recycler.emptyViewType) {
            recycler.inflater.inflate(recycler.emptyLayoutId, parent, false).let { view ->
                recycler.createEmptyViewHolder(view, viewType) ?: EmptyViewHolder(recycler, view)
            }
        } else {
            // Header rows take the header layout when the recycler names one
            val layout = if (viewType == Recycler.VIEW_TYPE_HEADER && recycler.headerLayout != 0) recycler.headerLayout
                else recycler.getItemLayoutId(viewType)
            val view = recycler.inflater.inflate(layout, parent, false)
            if (viewType in outerViewTypes) recycler.createHeaderViewHolder(view, viewType)
            else recycler.createViewHolder(view, viewType)
        }
    }

    override fun onBindViewHolder(holder: RecyclerViewHolder<T>, position: Int) {
        val recycler = recycler ?: return
        val itemPosition = recycler.getItemPosition(position)
        val isItem = holder !is EmptyViewHolder && position >= recycler.headerCount &&
            itemPosition in 0 until shownItemCount(recycler)

        if (isItem) {
            val item = recycler.items[itemPosition]
            (holder as? ItemViewHolder<T>)?.item = item
            holder.boundPosition = itemPosition
            holder.onPreBind(itemPosition, item)
            holder.bind(itemPosition, item)
        } else {
            (holder as? ItemViewHolder<T>)?.item = null
            holder.boundPosition = null
            holder.onPosition(position)
        }
    }

    override fun onViewRecycled(holder: RecyclerViewHolder<T>) {
        if (holder is ItemViewHolder<T>) {
            holder.recycle()
            holder.item = null
        } else {
            holder.onRecycled()
        }
        holder.boundPosition = null
    }

    override fun onViewDetachedFromWindow(holder: RecyclerViewHolder<T>) {
        holder.onDetached()
    }

    override fun onViewAttachedToWindow(holder: RecyclerViewHolder<T>) {
        holder.onAttach()
    }

    /** The row shown while the recycler has nothing to show: its empty text, tapping it refreshes */
    class EmptyViewHolder<T>(recycler: Recycler<T>, itemView: View) : ItemViewHolder<T>(recycler, itemView) {

        private val textView: TextView? = itemView.findViewById(R.id.tvEmpty) ?: itemView as? TextView

        override fun onPosition(position: Int) {
            val recycler = recycler ?: return
            textView?.text = recycler.emptyText.ifEmpty {
                if (recycler.emptyTextRes != 0) itemView.context.getString(recycler.emptyTextRes) else ""
            }
            itemView.setOnClickListener { this.recycler?.onRefresh() }
        }

        override fun recycle() {
            textView?.text = null
            itemView.setOnClickListener(null)
        }
    }
}
