package com.dorderio.app.fragments

import androidx.recyclerview.widget.RecyclerView
import com.dorderio.app.model.HomeSection
import com.dorderio.core.base.recycler.ItemViewHolder
import com.dorderio.core.util.mainDispatcher
import kotlinx.coroutines.withContext

/**
 * A list of home sections whose previews animate (the template carousels of the home screens)
 * while the list is shown and animated previews are on. [itemSet] holds the sections whose
 * previews play; the list plays a section's preview with [playAnimation] and stops it through its
 * holder ([ViewHolder]).
 */
interface AnimatedPreview {
    val recyclerView: RecyclerView
    val items: MutableList<HomeSection>

    /** The sections whose previews play: the same instances as the list's items. */
    val itemSet: MutableSet<HomeSection>

    fun isPreviewing(item: HomeSection): Boolean

    /** Whether previews animate at all (a setting of the app). */
    fun previewsAnimated(): Boolean

    /** Plays the preview of this section. */
    fun HomeSection.playAnimation()

    /** The address of a ready-made animation previewing this section; null when its holder animates it itself. */
    val HomeSection.previewUrl: String?
        get() = null

    /** A holder whose preview can be stopped. */
    interface ViewHolder<T> {
        fun stopPreview()
    }

    /** The holder bound to [item] while it is on screen. */
    @Suppress("UNCHECKED_CAST")
    fun viewHolderFor(item: HomeSection): ItemViewHolder<HomeSection>? {
        for (index in 0 until recyclerView.childCount) {
            val holder = recyclerView.getChildViewHolder(recyclerView.getChildAt(index)) as? ItemViewHolder<HomeSection>
            if (holder != null && holder.item === item)
                return holder
        }
        return null
    }

    /** The holder of [item] while it is on screen, when its preview can be stopped. */
    @Suppress("UNCHECKED_CAST")
    fun previewHolder(item: HomeSection): ViewHolder<HomeSection>? = viewHolderFor(item) as? ViewHolder<HomeSection>

    /** Starts without previews; they start once the items are loaded. */
    fun initPreviews() {
        itemSet.clear()
    }

    /** Every section previews from now on, and the previews of those on screen play. */
    suspend fun loadPreviews() {
        withContext(mainDispatcher) {
            itemSet.addAll(items)
            playPreviews()
        }
    }

    fun playPreviews() {
        if (previewsAnimated())
            items.filter { isPreviewing(it) }.forEach { it.playAnimation() }
    }

    fun stopPreviews() {
        items.forEach { previewHolder(it)?.stopPreview() }
    }

    /** Sections no longer listed stop previewing; the others play when previews are on. */
    fun onItemsLoaded() {
        itemSet.retainAll(items.toSet())
        if (previewsAnimated()) {
            itemSet.addAll(items)
            playPreviews()
        }
    }

    fun onVisibilityChanged(isVisibleToUser: Boolean) {
        if (isVisibleToUser) playPreviews() else stopPreviews()
    }

    fun onResume() {
        playPreviews()
    }

    /**
     * The section at [position] is about to be removed: its preview stops.
     *
     * @return that section, or null when there is none.
     */
    fun remove(position: Int): HomeSection? {
        val item = items.getOrNull(position) ?: return null
        previewHolder(item)?.stopPreview()
        itemSet.remove(item)
        return item
    }
}
