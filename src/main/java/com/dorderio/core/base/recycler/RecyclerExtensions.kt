package com.dorderio.core.base.recycler

import android.content.Context
import android.view.View
import android.widget.ImageView
import androidx.fragment.app.Fragment
import com.dorderio.core.base.RecyclerConfig
import com.dorderio.flyers.R
import com.squareup.picasso.RequestCreator
import java.io.File

/*
 * Calls the recycler package makes on a Recycler under other names.
 */

/** The context of the recycler's list */
val Recycler<*>.context: Context
    get() = recyclerView.context

/** Runs a layout manager's layout pass the way [Recycler.onLayoutChildren] does */
fun Recycler.Companion.runLayout(layout: () -> Unit) {
    onLayoutChildren(layout)
}

/** The recycler's fragment, if it is one's */
fun Recycler<*>.getFragment(): Fragment? = fragment

/** Loads the image [file] into [target] (see [Recycler.loadImage]) */
fun <T, C> Recycler<T>.loadFile(
    file: File?,
    target: ImageView,
    progress: View?,
    tag: Any?,
    caller: C,
    modification: (Recycler<T>.(RequestCreator) -> Unit)?,
    callback: (C.(Boolean) -> Unit)?
) {
    loadImage(file, target, progress, tag, caller, modification, callback)
}

/** Loads the image at [url] into [target] (see [Recycler.loadImage]) */
fun <T, C> Recycler<T>.loadUrl(
    url: String?,
    target: ImageView,
    progress: View?,
    tag: Any?,
    caller: C,
    modification: (Recycler<T>.(RequestCreator) -> Unit)?,
    callback: (C.(Boolean) -> Unit)?
) {
    loadImage(url, target, progress, tag, caller, modification, callback)
}

/**
 * Loads the image file at [path] into [target]; a [version] above 0 keys the image by path and
 * version, so that a file rewritten under the same path is loaded again.
 */
fun <T, C> Recycler<T>.loadPath(
    path: String,
    target: ImageView,
    progress: View?,
    version: Long,
    tag: Any?,
    caller: C,
    modification: (Recycler<T>.(RequestCreator) -> Unit)?,
    callback: (C.(Boolean) -> Unit)?
) {
    val keyed: Recycler<T>.(RequestCreator) -> Unit = { request ->
        if (version > 0L)
            request.stableKey("$path#$version")
        modification?.invoke(this, request)
    }
    loadImage(File(path), target, progress, tag, caller, keyed, callback)
}

/** Reloads the recycler's data; [force] fetches it even when it is recent */
fun Recycler<*>.reload(force: Boolean) {
    if (force)
        updateDataAge(age = 0L)
    reload()
}

/** Reloads the recycler's data: fetched when stale, else from the cache */
fun Recycler<*>.loadData() {
    reload()
}

/** The placeholders to show while loading, if any */
val <T> Recycler<T>.nullableItems: List<T>?
    get() = placeholders

/** The items the adapter is filled with from the cache */
val <T> Recycler<T>.itemsForAdapter: List<T>
    get() = cache

/** The items saved with the state, to show again at once */
val <T> Recycler<T>.savedItems: List<T>?
    get() = restoredItems

/**
 * The view standing in for the list while it has nothing to show yet: the main progress of the
 * recycler's screen or activity.
 */
val Recycler<*>.placeholderView: View?
    get() = fragment?.view?.findViewById(R.id.progressMain) ?: activity?.findViewById(R.id.progressMain)

/** Shows the empty view when there is nothing to show and nothing loading, else hides it */
fun Recycler<*>.setEmptyState() {
    emptyView?.visibility = if (emptyViewEnabled && isEmpty() && !isLoading) View.VISIBLE else View.GONE
}

/** Ends the refresh: [Recycler.completeRefresh] */
fun Recycler<*>.onRefreshFinished() {
    completeRefresh()
}

/** The cached items ([Recycler.cache]) */
fun <T> Recycler<T>.readCachedItems(): List<T> = cache

/** Shows [items] (read from this recycler's cache) in place of the current ones */
@Suppress("UNCHECKED_CAST")
fun Recycler<*>.syncItems(items: Collection<*>) {
    (this as Recycler<Any?>).setItems(items as Collection<Any?>)
}

/** The items were brought in line with the cache */
fun Recycler<*>.onItemsSynced() {
    RecyclerConfig.dataHandler?.onItemsLoaded(this)
}
