package com.dorderio.core.util

import android.content.Context
import android.content.Intent
import java.io.File

/**
 * Copies the file [intent] shares into the folder of shared copies and hands the copy and its
 * media type to [onResult] ([fileFrom]); [onException] first gets the shared file's name, to show
 * what is being fetched.
 */
fun Context.fileFrom(intent: Intent, onException: (String) -> Unit, onResult: (File?, String?) -> Unit) =
    fileFrom(
        intent,
        File(cacheDir, "temp_content_uri_folder"),
        assumeAccessIfNoFileScheme = false,
        progressTextFileHandler = onException,
        onResult = onResult
    )

/**
 * Copies the file [intent] shares into [tempContentUriFolder] ([fileFrom]): another app's content
 * counts as readable with [anyExternal]; [progress], when given, first gets the shared file's name.
 */
fun Context.fileFrom(
    intent: Intent,
    tempContentUriFolder: File,
    anyExternal: Boolean,
    progress: ((String) -> Unit)?,
    onResult: (File?, String?) -> Unit
) = fileFrom(
    intent,
    tempContentUriFolder,
    assumeAccessIfNoFileScheme = anyExternal,
    progressTextFileHandler = { progress?.invoke(it) },
    onResult = onResult
)
