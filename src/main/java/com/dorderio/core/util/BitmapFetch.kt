package com.dorderio.core.util

import android.app.Activity
import android.graphics.Bitmap
import com.squareup.picasso.RequestCreator
import java.io.File

/** A request for the picture in this file; see [loadFile]. */
fun File.loadFile(): RequestCreator = loadFile(this)

/**
 * Loads [request] in the background and hands the picture (null when it could not be loaded) to
 * [callback] on the main thread, as long as [activity] is alive; see [RequestCreator.fetch].
 */
fun fetch(request: RequestCreator, activity: Activity, callback: (Bitmap?) -> Unit) =
    request.fetch(activity) { _, bitmap -> callback(bitmap) }
