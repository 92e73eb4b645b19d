/*
 * Hosts a child screen fragment inside a recycler item view and removes it again as the item is
 * attached or detached. attach inflates a container and waits for the item to be laid out. It then
 * creates the fragment for screen, shows it in R.id.foldersContainer, and in a delayed step lets
 * the row wrap its content. detach removes the same fragment synchronously and pins the row's
 * height before emptying it. Two SparseBooleanArray fields, keyed by fragment hash code, let a
 * detach cancel an attach whose delayed step has not run yet, and block new attaches while a
 * detach is under way.
 */
package com.dorderio.app.fragments

import android.util.SparseBooleanArray
import android.view.View
import android.view.ViewGroup
import com.dorderio.app.Screen
import com.dorderio.core.base.runDelayed
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.fragment.RecyclerFragment
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.getLastScreen
import com.dorderio.core.util.inflateView
import com.dorderio.flyers.R
import logging.logDebug as logD
import logging.logException
import extensions.isActive as isReady

/**
 * Recycler item that hosts a folders fragment for [screen] inside its item view.
 */
abstract class FoldersViewHolder<T>(
    recycler: Recycler<T>?,
    view: View
) : RecyclerViewHolder<T>(recycler, view, false) {

    /**
     * Screen used both to create the hosted fragment in attach and to find it again in detach by
     * comparing screenInfo.
     */
    abstract val screen: Screen

    companion object {
        /**
         * findIn searches only fragments whose screenInfo is one of these screens.
         */
        val folderScreens = listOf(
            Screen.USER_PDFS,
            Screen.USER_PROJECTS,
            Screen.BRAND_KIT_IMAGES,
            Screen.BRAND_KIT_LOGOS,
            Screen.BRAND_KIT_ICONS,
            Screen.BRAND_KIT_TEXTS
        )

        /** Finds the folders view holder currently shown in the recycler of [fragment], if any. */
        fun findIn(fragment: ScreenFragment): FoldersViewHolder<*>? {
            // Returns null before touching the view tree when the fragment has no screen info,
            // shows another screen, or isReady reports false. Otherwise it finds the tagged item
            // view and maps it back to its holder.
            return if (fragment.screenInfo == null || fragment.screenInfo !in folderScreens || !fragment.isReady()) null else {
                (fragment as? Recycler<*>)?.recyclerView?.let { recyclerView ->
                    recyclerView.findViewWithTag<View>("FOLDERS_VIEW_EXECUTE_LAYOUT_CHANGES_IMMEDIATELY")
                        ?.let { v -> recyclerView.findContainingViewHolder(v) as? FoldersViewHolder<*> }
                }
            }
        }
    }

    init {
        (recycler as RecyclerFragment?)?.setupItemView(view)

        // findIn searches for this same tag string, so changing one requires changing the other.
        view.tag = "FOLDERS_VIEW_EXECUTE_LAYOUT_CHANGES_IMMEDIATELY"
    }

    /**
     * Hash codes of fragments that have been shown but whose delayed finishing step has not run
     * yet.
     */
    val attachingFolders = SparseBooleanArray()
    /**
     * Hash codes of fragments being removed by detach; this is non-empty only while a detach is in
     * progress.
     */
    val detachingFolders = SparseBooleanArray()

    override fun attach() {
        // No attach starts while a detach is recorded.
        if (detachingFolders.size() != 0) return

        (itemView as ViewGroup).let { viewGroup ->
            if (viewGroup.childCount == 0)
                viewGroup.inflateView(R.layout.folders_container, true)

            viewGroup.onLaidOutInRecycler {
                if (detachingFolders.size() == 0) {
                    val fragment = screen.create()
                    // The hash code is the key that detach later recomputes from the fragment it
                    // finds, which links the two paths.
                    val fragmentId = fragment.hashCode()
                    attachingFolders.put(fragmentId, true)
                    logD("Attaching folders $fragmentId in ${recycler?.hashCode()} (VH ${this@FoldersViewHolder.hashCode()})")

                    try {
                        // Checked again because detach may have emptied the item view between
                        // scheduling and this callback.
                        if (viewGroup.childCount == 0)
                            viewGroup.inflateView(R.layout.folders_container, true)

                        prepareFragment(fragment)
                        val parentFragment = recycler?.fragment as? ScreenFragment
                        if (parentFragment != null)
                            parentFragment.showChildScreenDefaults(fragment, R.id.foldersContainer, cacheIfPossible = false)
                        else
                            recycler?.toolbarActivity?.showScreenFragmentDefaults(fragment, R.id.foldersContainer)

                        runDelayed {
                            // If detach ran first, it deleted this key. For example, an attach for
                            // key 42 followed by a detach before this step reads false here, and
                            // the fragment is removed instead of being resized.
                            if (attachingFolders.get(fragmentId)) {
                                // Replaces any fixed height set by detach, so the row grows to fit
                                // the fragment.
                                viewGroup.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT

                                viewGroup.requestLayout()

                                logD("Attached folders $fragmentId in ${recycler?.hashCode()} (VH ${this@FoldersViewHolder.hashCode()})")
                                attachingFolders.delete(fragmentId)
                            } else {
                                try {
                                    (recycler?.fragment?.childFragmentManager ?: recycler?.toolbarActivity?.supportFragmentManager)?.beginTransaction()?.remove(fragment)?.commitNow()
                                } catch (e: Throwable) {
                                    logException(6, e)
                                }

                                logD("Stopped attaching folders $fragmentId in ${recycler?.hashCode()} (VH ${this@FoldersViewHolder.hashCode()})")
                            }
                        }
                    } catch (e: Throwable) {
                        logException(6, e)
                    }
                }
            }
        }
    }

    /**
     * Called with the new fragment before it is shown, so subclasses can configure it.
     */
    abstract fun prepareFragment(fragment: ScreenFragment): ScreenFragment

    override fun detach() {
        (recycler?.fragment?.childFragmentManager ?: recycler?.toolbarActivity?.supportFragmentManager)?.let { childFragmentManager ->
            childFragmentManager.getLastScreen { it.screenInfo == screen }?.let { fragment ->
                if (!detachingFolders.get(fragment.hashCode())) {
                    detachingFolders.put(fragment.hashCode(), true)
                    // Deleting the attach mark makes a pending delayed step in attach remove this
                    // fragment rather than finish it.
                    attachingFolders.delete(fragment.hashCode())

                    logD("Detaching folders ${fragment.hashCode()} in ${recycler?.hashCode()} (VH ${hashCode()})")

                    try {
                        childFragmentManager.beginTransaction().remove(fragment).commitNow()
                    } catch (e: Throwable) {
                        logException(6, e)
                    }

                    itemView.let { v ->
                        v.layoutParams.height = if (v.height > 0) v.height else ViewGroup.LayoutParams.MATCH_PARENT

                        (v as? ViewGroup)?.removeAllViews()
                    }

                    logD("Detached folders ${fragment.hashCode()} in ${recycler?.hashCode()} (VH ${hashCode()})")
                    // Cleared only at the end, so attach stays blocked for the whole removal.
                    detachingFolders.delete(fragment.hashCode())
                }
            }
        }
    }

    /**
     * Item data is not used; the content comes from the hosted fragment.
     */
    override fun bind(position: Int, item: T) {
        // Do nothing
    }
}
