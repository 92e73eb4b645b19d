package com.dorderio.app.utilities

import android.content.Context
import java.io.File

/**
 * Uploads [file] (a screenshot or log sent with a support ticket) into [folder]; see
 * [Context.uploadFileToS3]. [fallbackTo] hears how the upload ended (its state, the file's URL
 * and storage key, and whether it went through the app's own server instead of the storage).
 *
 * @return the URL the file will have, null when it can't be uploaded.
 */
fun Context.uploadFileToS3(
    file: File,
    folder: String,
    fallbackTo: (state: FileUpload, url: String, key: String, isFallback: Boolean) -> Unit
): String? = uploadFileToS3(file, folder, completion = fallbackTo)
