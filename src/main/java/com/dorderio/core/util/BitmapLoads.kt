package com.dorderio.core.util

import android.graphics.Bitmap
import com.squareup.picasso.RequestCreator

/**
 * Loads this request as a bitmap off the main thread, then runs [callback] on [owner] on the UI
 * thread with the bitmap, or null when it can't be loaded ([fetch]).
 */
fun <T : Any?> RequestCreator.loadBitmap(owner: T, callback: T.(Bitmap?) -> Unit) =
    fetch(owner) { receiver, bitmap -> receiver.callback(bitmap) }
