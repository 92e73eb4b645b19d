package com.dorderio.app.activity.main

import android.widget.ImageView
import com.dorderio.core.base.recycler.Recycler
import com.squareup.picasso.RequestCreator
import graphics.KeyedTransformation

/**
 * Loads the image at [url] into [target] of a row of this list (see [Recycler.loadImage]), with
 * [glide] adjusting the request (its shape, say).
 */
fun <T> Recycler<T>.loadImageWithDefaults(url: String?, target: ImageView, glide: (RequestCreator.() -> Unit)? = null) =
    loadImage(url, target, modification = { request -> glide?.invoke(request) })

/** Crops the image to a centred circle (an avatar); see [KeyedTransformation]. */
fun RequestCreator.circleCrop(): RequestCreator = transform(KeyedTransformation("circle_crop"))
