package com.dorderio.app.utilities

import android.content.Context

/**
 * Downloads the file at [url] for this screen as [name], or, without one, under the last part of
 * its address; see [Context.enqueueDownload]. The download's id, or null when it could not start.
 */
fun Context.downloadFile(url: String, name: String?): Long? =
    enqueueDownload(url, name ?: url.substringAfterLast('/').substringBefore('?').ifEmpty { "download" })
