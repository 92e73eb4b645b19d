package com.dorderio.core.base.recycler

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import com.squareup.picasso.RequestCreator
import com.dorderio.core.util.onLaidOut

/*
 * The setting up, paging and state of a Recycler under the names some screens call them by.
 */

/** Sets the list up ([Recycler.createView]) with the state [savedInstanceState] to restore. */
fun Recycler<*>.initRecyclerView(savedInstanceState: Bundle?) = createView(savedInstanceState)

/**
 * Loads [page] of the list (1 is the first): the first page again from the start
 * ([Recycler.loadFirstPage]), a later one when there is more to load ([Recycler.fetchItems]).
 */
fun Recycler<*>.load(page: Int) {
    if (page <= 1)
        loadFirstPage()
    else if (canLoadMore())
        fetchItems(false)
}

/** Makes the list's layout manager anew (after its span changed); see [Recycler.recreateLayoutManager]. */
fun Recycler<*>.refreshLayoutManager() = recreateLayoutManager()

/** Replaces the item [predicate] finds with [item]; see [Recycler.updateItem]. */
fun <T> Recycler<T>.update(item: T, predicate: (T) -> Boolean): Boolean = updateItem(item, predicate)

/** Fits [view], which spans the whole list, to the list's padding; see [Recycler.fixOutOfBoundsViewMarginFor]. */
fun Recycler<*>.fixOutOfBoundsViewMargin(view: View) = fixOutOfBoundsViewMarginFor(view)

/** Binds the rows shown again, after the state they show changed; see [Recycler.notifyDataSetChanged]. */
fun Recycler<*>.updateList() = notifyDataSetChanged()

/** Runs [action] once the list is laid out with a size: at once when it is, else after its next layout. */
fun Recycler<*>.runAfterLayout(action: () -> Unit) {
    recyclerView.onLaidOut(fragment) { action() }
}

/** Same as [runAfterLayout] */
fun Recycler<*>.whenLaidOut(action: () -> Unit) = runAfterLayout(action)

/** Loads the image at [url] into [target], changed by [transform] first; see [Recycler.loadImage]. */
fun <T> Recycler<T>.loadImage(url: String?, target: ImageView, transform: Recycler<T>.(RequestCreator) -> Unit) =
    loadImage(url, target, null, null, transform, null)

/**
 * Loads the image at [uri] into [imageView] for [target] (the row asking), changed by [creator]
 * first; [callback] then hears, on [target], whether it loaded. See [Recycler.loadImage].
 */
fun <T, C> Recycler<T>.loadImage(
    uri: String?,
    imageView: ImageView,
    target: C,
    creator: (Recycler<T>.(RequestCreator) -> Unit)? = null,
    callback: (C.(Boolean) -> Unit)? = null
) = loadImage(uri, imageView, null, null, target, creator, callback)

/** The activity the list shows in ([Recycler.activity]), else the context of its view. */
val Recycler<*>.hostActivity: Context
    get() = activity ?: recyclerView.context

/** Loads the image at [url] into [target] for this row, changed by [modification] first; see [RecyclerViewHolder.loadUrl]. */
fun <T> RecyclerViewHolder<T>.load(url: String?, target: ImageView, modification: Recycler<T>.(RequestCreator) -> Unit) =
    loadUrl<RecyclerViewHolder<T>>(url, target, modification = modification)

/** Shows the items of the cache again, after they changed; see [Recycler.reloadData]. */
fun Recycler<*>.updateItems() = reloadData()

/**
 * Loads the image at [url] into [target] for the row [viewHolder], changed by [modification]
 * first; [onResult] then hears, on the row, whether it loaded. See [RecyclerViewHolder.loadUrl].
 */
fun <T, C : RecyclerViewHolder<T>> RecyclerViewHolder<T>.loadImage(
    url: String?,
    target: ImageView,
    viewHolder: C,
    modification: Recycler<T>.(RequestCreator) -> Unit,
    onResult: (C.(Boolean) -> Unit)? = null
) = loadUrl(url, target, null, viewHolder, modification, onResult)

/**
 * Loads the drawable [resource] into [target] for the row [viewHolder], changed by [modification]
 * first; [onResult] then hears, on the row, whether it loaded. See [RecyclerViewHolder.loadImage].
 */
fun <T, C : RecyclerViewHolder<T>> RecyclerViewHolder<T>.loadImage(
    resource: Int,
    target: ImageView,
    viewHolder: C,
    modification: Recycler<T>.(RequestCreator) -> Unit,
    onResult: (C.(Boolean) -> Unit)? = null
) = loadImage(resource, target, null, viewHolder, modification, onResult)

/** The position of the item the row shows now ([RecyclerViewHolder.itemPosition]), to tell whether it was bound anew meanwhile. */
val RecyclerViewHolder<*>.layoutPos: Int
    get() = itemPosition

/** Loads the drawable [resource] into [target] for this row, changed by [options] first; see [RecyclerViewHolder.loadImage]. */
fun <T> RecyclerViewHolder<T>.loadImage(resource: Int, target: ImageView, options: Recycler<T>.(RequestCreator) -> Unit) =
    loadImage<RecyclerViewHolder<T>>(resource, target, modification = options)

/** Loads the image at [url] into [target] for this row, changed by [options] first; see [RecyclerViewHolder.loadUrl]. */
fun <T> RecyclerViewHolder<T>.loadUrl(url: String?, target: ImageView, options: Recycler<T>.(RequestCreator) -> Unit) =
    loadUrl<RecyclerViewHolder<T>>(url, target, modification = options)

/** Whether the list holds [item], or an item [predicate] finds (the same thing in another copy). */
fun <T> Recycler<T>.containsItem(item: T, predicate: (T) -> Boolean): Boolean = item in items || items.any(predicate)

/** Removes every item [predicate] finds from the list. */
fun <T> Recycler<T>.removeItemsIf(predicate: (T) -> Boolean) {
    items.filter(predicate).forEach { remove(it) }
}

/** Replaces the item [predicate] finds with [item], or inserts [item] at [position] when there is none; see [Recycler.replaceWithOrAdd]. */
fun <T> Recycler<T>.updateOrInsertItem(item: T, position: Int, predicate: (T) -> Boolean) = replaceWithOrAdd(item, position, predicate)

/** Scrolls the list to [viewPosition], [offset] pixels from its start when given; see [Recycler.scrollTo]. */
fun Recycler<*>.scrollTo(viewPosition: Int, offset: Int?) {
    if (offset == null) scrollTo(viewPosition) else scrollTo(viewPosition, offset)
}

/** Ends the loading once the list's data came (or failed to); see [Recycler.finishLoading]. */
fun Recycler<*>.onDataLoaded() = finishLoading()

/** The items in a row of the list's grid; see [Recycler.spanCount]. */
val Recycler<*>.span: Int
    get() = spanCount
