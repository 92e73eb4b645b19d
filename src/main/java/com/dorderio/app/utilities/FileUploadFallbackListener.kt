/*
 * Reports a fallback upload's outcome at most once: the first state cancels the pending call
 * unless it is COMPLETED, logs it, passes it to completion with the fallback flag set, then
 * deletes the cached file.
 */
package com.dorderio.app.utilities

import logging.logDebug
import okhttp3.Call
import analytics.Analytics
import java.io.File

internal class FileUploadFallbackListener(
    private val logPath: String,
    private val completion: ((FileUpload, String, String, Boolean) -> Unit)?,
    private val cachedFile: File
) : (FileUpload, String, String) -> Unit {
    var call: Call? = null
    private var done = false

    override fun invoke(p1: FileUpload, p2: String, p3: String) = onTransferState(p1, p2, p3)

    fun onTransferState(state: FileUpload, url: String, key: String) {
        if (done)
            return

        // Set before any reporting so later or repeated states return at once.
        done = true

        if (state != FileUpload.COMPLETED)
            call?.cancel()

        logDebug("Transfer state for $logPath: $state")
        if (state == FileUpload.FAILED)
            Analytics.logError("Fallback upload failed")
        completion?.invoke(state, url, key, true)

        cachedFile.deleteCachedFile(logPath)
    }
}
