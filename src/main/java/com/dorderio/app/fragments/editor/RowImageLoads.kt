package com.dorderio.app.fragments.editor

import android.widget.ImageView
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.squareup.picasso.RequestCreator
import java.io.File

/*
 * The image loads of the pickers' rows, under the parameters their binders name.
 */


/**
 * Loads the image at [url] into [target], cached under [cacheKey] when given (the same image at
 * another address, or another frame at the same address), [modification] sizing the request.
 */
fun <T> RecyclerViewHolder<T>.loadUrl(url: String, target: ImageView, cacheKey: String?, modification: (Recycler<*>, RequestCreator) -> Unit) =
    loadUrl<RecyclerViewHolder<T>>(url, target, modification = { creator ->
        if (cacheKey != null)
            creator.stableKey(cacheKey)
        modification(this, creator)
    })

/** Loads the image file [file] into [view], [modification] sizing the request */
fun <T> RecyclerViewHolder<T>.loadFile(file: File?, view: ImageView, modification: (Recycler<*>, RequestCreator) -> Unit) =
    loadFile<RecyclerViewHolder<T>>(file, view, modification = { creator -> modification(this, creator) })

/**
 * Loads the drawable [resource] into [target] for the row [holder], [modification] sizing the
 * request; [onSuccess] then learns, for the row, whether it loaded.
 */
fun <T, H : RecyclerViewHolder<T>> RecyclerViewHolder<T>.loadImage(
    resource: Int,
    target: ImageView,
    holder: H,
    modification: (Recycler<*>, RequestCreator) -> Unit,
    onSuccess: (H, Boolean) -> Unit
) = loadImage(resource, target, null, holder, { creator -> modification(this, creator) }) { loaded -> onSuccess(this, loaded) }

/**
 * Loads the image at [uri] into [target] for the row [viewHolder]: [onBind] prepares the request
 * for the list, [onLoad] then learns, for the row, whether it loaded.
 */
fun <T, H : RecyclerViewHolder<T>> RecyclerViewHolder<T>.loadImage(
    uri: String?,
    target: ImageView,
    viewHolder: H,
    onBind: Recycler<T>.(RequestCreator) -> Unit,
    onLoad: H.(Boolean) -> Unit
) = loadUrl(uri, target, null, viewHolder, onBind, onLoad)
