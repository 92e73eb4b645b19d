package com.dorderio.app.fragments

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.util.launchSafely

/*
 * What the lists of this package (the projects, folders and templates screens and their
 * handlers) call on their list under their own names, done with the list's own members.
 */

/** Ends the refresh: the pull-to-refresh indicator stops and the data is stamped fresh ([Recycler.completeRefresh]) */
fun Recycler<*>.finishRefresh() = completeRefresh()

/** Shows the list as loading ([Recycler.setLoading]) */
fun Recycler<*>.showLoading() = setLoading(true)

/** Takes every item off the list, which then shows as empty; what the screen keeps of them (its cache) stays */
fun <T> Recycler<T>.clearItems() {
    items.clear()
    notifyDataSetChanged()
}

/** Binds the item at [position] again, as it changed ([Recycler.notifyItemChanged]) */
fun Recycler<*>.refreshItem(position: Int) = notifyItemChanged(position)

/** Binds every item again, as they changed ([Recycler.notifyDataSetChanged]) */
fun Recycler<*>.notifyItemsChanged() = notifyDataSetChanged()

/** Binds every item again; see [notifyItemsChanged] */
fun Recycler<*>.updateItems() = notifyDataSetChanged()

/** Shows the items again as the adapter holds them ([Recycler.refreshAdapter]) */
fun Recycler<*>.refreshItems() = refreshAdapter()

/** Whether [item] is the header row of the list ([Recycler.isHeader] of its position) */
fun <T> Recycler<T>.isHeaderItem(item: T): Boolean = items.indexOf(item).let { it >= 0 && isHeader(it) }

/** Scrolls smoothly to the row at [viewPosition] of the adapter ([Recycler.smoothScrollToPosition]) */
fun Recycler<*>.smoothScrollTo(viewPosition: Int) = smoothScrollToPosition(viewPosition)

/**
 * Shows [newItems] in place of the list's items, as the list's own setItems does, for a screen
 * whose setItems adds to the items first and then hands them on here. Null empties the list and
 * shows it as loading until items come.
 */
fun <T> Recycler<T>.replaceItems(newItems: Collection<T>?) {
    if (newItems == null)
        setLoading(true)
    scope.launchSafely {
        items.clear()
        if (newItems != null)
            items.addAll(newItems)
        notifyDataSetChanged()
        if (newItems != null)
            onItemsChanged(newItems)
    }
}

/** The page asked for is shown: the list is no longer loading and its refresh ends */
fun Recycler<*>.onPageLoaded() {
    setLoading(false)
    completeRefresh()
}

/** Fetches the items again now, whatever their age ([Recycler.doRefresh] after marking the data stale) */
fun Recycler<*>.refreshNow() {
    updateDataAge(age = 0L)
    doRefresh()
}

/** Whether the list has loaded its data once and is not loading now */
fun Recycler<*>.isLoaded(): Boolean = !isLoading && getDataAge() > 0L

/**
 * Moves [item] to [position], in place of the item [predicate] finds there ([Recycler.updateTo]);
 * false when it finds none.
 */
fun <T> Recycler<T>.moveItem(item: T, position: Int, predicate: (T) -> Boolean): Boolean = updateTo(item, position, predicate)

/** Takes the items [predicate] accepts off the list ([Recycler.removeAll]) */
fun <T> Recycler<T>.removeItems(predicate: (T) -> Boolean): List<T> = removeAll(predicate)

/** Runs [onLayout] on the list once it is laid out ([Recycler.onLaidOut]) */
fun Recycler<*>.onRecyclerLaidOut(onLayout: RecyclerView.() -> Unit) = onLaidOut(onLayout)

/** The key the list's data is kept under ([Recycler.dataKey]) */
fun Recycler<*>.getDataKey(): String = dataKey

/** The list screen this list view shows ([FragmentManager.findFragment]); null when it is not one's */
fun RecyclerView.attachedRecycler(): Recycler<*>? = try {
    FragmentManager.findFragment<Fragment>(this) as? Recycler<*>
} catch (e: IllegalStateException) {
    null
}

/** Whether the list's screen is gone ([Recycler.isDestroyed]) */
val Recycler<*>.destroyed: Boolean
    get() = isDestroyed

/** Stamps the data of [dataKey] as fetched now ([Recycler.updateDataAge]) */
fun Recycler<*>.setCacheDate(dataKey: String) = updateDataAge(dataKey)

/** Runs [block] while this row is still bound to the item at [position] ([RecyclerViewHolder.boundPosition]) */
fun RecyclerViewHolder<*>.doIfBound(position: Int, block: () -> Unit) {
    if (boundPosition == position)
        block()
}

/** The list's items ([Recycler.items]) */
val <T> Recycler<T>.itemList: MutableList<T>
    get() = items

/** Whether the list is set up and shown: its screen has its view and the list its adapter */
val Recycler<*>.isRecyclerReady: Boolean
    get() = !isDestroyed && fragment?.view != null && adapter != null

/** Stamps the data of [dataKey] as loaded now ([setCacheDate]) */
fun Recycler<*>.setLoadedAt(dataKey: String) = setCacheDate(dataKey)

/**
 * Whether the list's data is still to be loaded: a load waits for its screen to come back ([Recycler.refreshPending]),
 * or what [setLoadedAt] stamped under its key ([Recycler.folderKey]) is missing or stale
 */
fun Recycler<*>.hasPendingLoad(): Boolean = refreshPending || isDataTooOld(folderKey)

/** The list's layout manager ([Recycler.layoutManager]) */
val Recycler<*>.recyclerLayoutManager: RecyclerView.LayoutManager?
    get() = layoutManager

/** Sets the list up unless the screen's content did already ([Recycler.setUpRecycler]) */
fun Recycler<*>.initRecycler(savedInstanceState: android.os.Bundle?) = setUpRecycler(savedInstanceState)

/** The item at [position] of the list ([Recycler.items]) */
fun <T> Recycler<T>.getItemAt(position: Int): T = items[position]

/** Draws the row of [page] again, as it was selected or unselected ([Recycler.notifyItemChanged]) */
fun Recycler<com.dorderio.app.model.ProjectPage>.updatePageSelection(page: com.dorderio.app.model.ProjectPage) = notifyItemChanged(page)

/**
 * The list's own settings of its layout manager, once [Recycler.createLayoutManager] made it
 * ([Recycler.setupLayoutManager]), for a list that adds its own settings after them.
 */
fun Recycler<*>.setUpRecycler() = setupLayoutManager()

/**
 * Loads the image at [url] into [target] for the row [holder], changed by [targetCreator] first;
 * [onLoadFinished] then hears, on the row, whether it loaded ([RecyclerViewHolder.loadUrl]).
 */
fun <T, C : RecyclerViewHolder<T>> RecyclerViewHolder<T>.load(
    url: String?,
    target: android.widget.ImageView,
    targetCreator: Recycler<T>.(com.squareup.picasso.RequestCreator) -> Unit,
    holder: C,
    onLoadFinished: (C.(Boolean) -> Unit)? = null
) = loadUrl(url, target, null, holder, targetCreator, onLoadFinished)

/** Loads the drawable [resource] into [target] for this row, changed by [imageCreator] first ([RecyclerViewHolder.loadImage]) */
fun <T> RecyclerViewHolder<T>.loadImage(
    resource: Int,
    target: android.widget.ImageView,
    imageCreator: Recycler<T>.(com.squareup.picasso.RequestCreator) -> Unit
) = loadImage(resource, target, null, this, imageCreator, null)
