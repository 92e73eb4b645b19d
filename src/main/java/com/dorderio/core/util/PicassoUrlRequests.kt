package com.dorderio.core.util

import android.graphics.Bitmap
import android.net.Uri
import com.squareup.picasso.Picasso.Priority
import com.squareup.picasso.RequestCreator

/** The request that loads the image at this address or file path; see [loadPath] */
fun String?.loadUrl(priority: Priority = Priority.HIGH): RequestCreator = loadPath(this, priority)

/** The request that loads the image at this uri; see [loadUri] */
fun Uri?.loadImageUrl(priority: Priority = Priority.HIGH): RequestCreator = loadUri(this, priority)

/**
 * [RequestCreator.fetch] of [request]: loads its image and hands it to [callback] with [obj]. The
 * callers that name it `fetch` import it under that name, next to the one for activities.
 */
fun <T : Any?> fetchWith(request: RequestCreator, obj: T, callback: (obj: T, Bitmap?) -> Unit) = request.fetch(obj, callback)
