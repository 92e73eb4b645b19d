package com.dorderio.app.utilities

import android.content.Context
import logging.logWarning
import java.io.File
import java.util.UUID

/**
 * A new, empty folder of its own in the cache's "temp_content_uri_folder", for copies of the files
 * shared with the app; null when it can't be made.
 */
fun Context.createTempFileOrNull(): File? = try {
    File(File(cacheDir, "temp_content_uri_folder"), UUID.randomUUID().toString()).takeIf { it.mkdirs() || it.isDirectory }
} catch (t: Throwable) {
    logWarning(t)
    null
}
