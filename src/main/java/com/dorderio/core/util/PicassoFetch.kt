package com.dorderio.core.util

import android.graphics.Bitmap
import com.squareup.picasso.RequestCreator

/**
 * Loads this request's image and hands it (null when it can't be loaded) to [callback], run on
 * [obj]; see [RequestCreator.fetch]. The callers that write the callback with [obj] as its
 * receiver import it under the name `fetch`.
 */
fun <T> RequestCreator.fetchOn(obj: T, callback: T.(Bitmap?) -> Unit) = fetch(obj) { target: T, bitmap: Bitmap? -> target.callback(bitmap) }
