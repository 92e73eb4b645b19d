package com.dorderio.core.util

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import java.io.File

/**
 * Copies the file [intent] shares (its data, or the stream it shares) into [tempContentUriFolder],
 * in the background, and hands the copy and its media type to [onResult] on the main thread (null,
 * null when there is none or it can't be read). [progressTextFileHandler] first gets the shared
 * file's name, to show what is being fetched. A file given by its path must be readable; another
 * app's content is taken as readable with [assumeAccessIfNoFileScheme], else only with the
 * permission to read the device's storage.
 */
fun Context.fileFrom(
    intent: Intent,
    tempContentUriFolder: File,
    assumeAccessIfNoFileScheme: Boolean,
    progressTextFileHandler: (String) -> Unit,
    onResult: (File?, String?) -> Unit
) {
    val uri = intent.uri
    val readable = when {
        uri == null -> false
        uri.scheme == ContentResolver.SCHEME_FILE -> uri.path?.let { File(it).canRead() } == true
        else -> assumeAccessIfNoFileScheme || isPermissionGranted(READ_EXTERNAL_STORAGE)
    }

    if (uri == null || !readable) {
        onResult(null, null)
        return
    }

    progressTextFileHandler(uri.lastPathSegment.orEmpty().substringAfterLast(File.separatorChar))
    fileFrom(intent, tempContentUriFolder, overrideNameOnUriConflict = true, keepName = true, callback = onResult)
}
