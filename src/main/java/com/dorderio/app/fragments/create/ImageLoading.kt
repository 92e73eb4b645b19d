package com.dorderio.app.fragments.create

import android.view.View
import android.widget.ImageView
import java.io.File
import com.dorderio.core.base.recycler.ItemViewHolder
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.base.recycler.loadUrl
import com.squareup.picasso.RequestCreator

/**
 * Loads the picture at [uri] into [target] for the row [viewHolder] ([Recycler.loadImage]),
 * showing [progress] meanwhile; [modification] adjusts the request and [callback] hears, with the
 * row, whether it loaded.
 */
fun <T> Recycler<T>.loadImage(
    uri: String?,
    target: ImageView,
    progress: View? = null,
    viewHolder: ItemViewHolder<T>,
    modification: (Recycler<T>, RequestCreator) -> Unit,
    callback: (ItemViewHolder<T>, Boolean) -> Unit
) = loadImage(uri, target, progress, null, viewHolder, modification) { loaded -> callback(this, loaded) }

/** Loads the picture at [url] into [target] for this row, the request changed by [load] first ([loadUrl]) */
fun <T> RecyclerViewHolder<T>.loadImage(url: String?, target: ImageView, load: Recycler<*>.(RequestCreator) -> Unit) =
    loadUrl(url, target, options = { request -> load(this, request) })

/**
 * Loads the picture at [url] into [target] for this row, the request sized by [setDimensions]
 * first; [onResult] then hears, on the row, whether it loaded ([Recycler.loadImage]).
 */
fun <T, C : RecyclerViewHolder<T>> C.loadImage(
    url: String?,
    target: ImageView,
    setDimensions: Recycler<*>.(RequestCreator) -> Unit,
    onResult: (C.(Boolean) -> Unit)? = null
) {
    recycler?.loadImage(url, target, null, null, this, { request -> setDimensions(this, request) }, onResult)
}

/**
 * Loads the picture in [file] into [target] for this row, the request sized by [setDimensions]
 * first; [onResult] then hears, on the row, whether it loaded ([Recycler.loadImage]).
 */
fun <T, C : RecyclerViewHolder<T>> C.loadFile(
    file: File?,
    target: ImageView,
    setDimensions: Recycler<*>.(RequestCreator) -> Unit,
    onResult: (C.(Boolean) -> Unit)? = null
) {
    recycler?.loadImage(file, target, null, null, this, { request -> setDimensions(this, request) }, onResult)
}

/** Stops loading a picture into [target] ([Recycler.cancelImageLoad]) */
fun Recycler<*>.cancelLoad(target: ImageView) = cancelImageLoad(target)

/**
 * Loads the picture at [url] into [target] for [caller], the request changed by
 * [onLoadedModification] first; [onLoadFailed] hears of a load that failed. The load reads the
 * image caches before the network, so a failure is a failure to fetch it (fromCache false).
 */
fun <T, C : RecyclerViewHolder<T>> RecyclerViewHolder<T>.loadImage(
    url: String?,
    target: ImageView,
    caller: C,
    onLoadedModification: Recycler<T>.(RequestCreator) -> Unit,
    onLoadFailed: (fromCache: Boolean) -> Unit
) {
    recycler?.loadImage(url, target, null, null, caller, onLoadedModification) { success ->
        if (!success)
            onLoadFailed(false)
    }
}
