package com.dorderio.core.util

import android.content.Context
import android.graphics.drawable.Drawable
import android.widget.ImageView
import com.squareup.picasso.Callback
import com.squareup.picasso.RequestCreator
import logging.log

/*
 * Picasso requests under the names some screens build them with.
 */

/** The request that loads the image at [url] (an address or a file path); see [loadPath]. */
@Suppress("UnusedReceiverParameter")
fun Context.load(url: String?): RequestCreator = loadPath(url)

/** Shows [placeholder] while the image loads; the image fades in over it only with [fade]. */
fun RequestCreator.withPlaceholder(placeholder: Drawable?, fade: Boolean = false): RequestCreator {
    if (placeholder != null)
        placeholder(placeholder)
    if (!fade)
        noFade()
    return this
}

/** Scales the image to fit inside its view, keeping its proportions. */
fun RequestCreator.fitInside(): RequestCreator = fit().centerInside()

/** Loads the image into [target], then tells [callback] (run with [caller] as receiver) whether it loaded; see [intoWithCallback]. */
fun <C> RequestCreator.loadInto(target: ImageView, caller: C, callback: C.(Boolean) -> Unit) =
    intoWithCallback(this, target, caller, callback)

/** Fetches the image into Picasso's cache, then runs [onFetched] with [caller] as receiver; a failure is logged. */
fun <C> RequestCreator.fetchFor(caller: C, onFetched: C.() -> Unit) {
    fetch(object : Callback {
        override fun onSuccess() = caller.onFetched()

        override fun onError(e: Exception?) {
            if (e != null)
                log(5, e)
        }
    })
}

/** Cancels the image request still loading into this view, so that it does not show a late image. */
fun ImageView.cancelImage() = picasso.cancelRequest(this)

/** Drops the image of [url] from Picasso's memory cache, so that its next load fetches it anew. */
fun invalidateCache(url: String?) {
    if (!url.isNullOrEmpty())
        picasso.invalidate(url)
}
