/*
 * Registers an already finished file with the system download manager while holding the shared
 * download mutex.
 */
package com.dorderio.app.network

import android.app.DownloadManager
import java.io.File
import kotlinx.coroutines.sync.withLock

suspend fun DownloadManager.addCompletedDownloadLocked(
    title: String,
    description: String,
    mimeType: String,
    file: File
) = OnDownload.getMutex().withLock {
    // The size comes from the file at call time, and both true flags ask for media scanning and a
    // notification.
    addCompletedDownload(title, description, true, mimeType, file.path, file.length(), true)
}
