package com.dorderio.app.utilities

import android.content.Context
import config.ConfigLoader
import java.io.File

/**
 * [Context.uploadFileToS3] for the callers that name the storage region [directory] (the bucket's
 * region: "virginia", "singapore") and follow the upload through [onProgress] (the share sent, 0
 * to 1; false stops the reports).
 */
@JvmName("uploadFileToS3InDirectory")
fun Context.uploadFileToS3(
    file: File,
    folder: String,
    logUrl: Boolean = true,
    confirmedExtension: String? = null,
    projectId: String? = null,
    bucket: String = ConfigLoader.defaultBucket(),
    directory: String,
    onProgress: (Float) -> Boolean,
    completion: ((state: FileUpload, url: String, key: String, isFallback: Boolean) -> Unit)? = null
): String? = uploadFileToS3(file, folder, logUrl, confirmedExtension, projectId, bucket, bucketIdent = directory, progress = onProgress, completion = completion)
