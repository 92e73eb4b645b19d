package com.dorderio.core.util

import android.widget.ImageView
import com.squareup.picasso.Picasso.Priority
import com.squareup.picasso.RequestCreator

/** A request for the image at [url] ([String.loadUrl]), for callers that pass the URL */
fun loadUrl(url: String?, priority: Priority = Priority.HIGH): RequestCreator = url.loadUrl(priority)

/** Loads [request] into [view] and tells [callback] whether it came ([RequestCreator.intoSelfWithCallback]), for callers that pass the request */
fun intoSelfWithCallback(request: RequestCreator, view: ImageView, callback: ImageView.(success: Boolean) -> Unit) =
    request.intoSelfWithCallback(view, callback)
