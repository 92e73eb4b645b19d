/*
 * Removes a download from the system download manager under the shared mutex, so it cannot overlap
 * other mutex-guarded download calls.
 */
package com.dorderio.app.network

import android.content.Context
import com.dorderio.core.util.downloadManager
import kotlinx.coroutines.sync.withLock

suspend fun Context.removeDownloadLocked(downloadId: Long) = OnDownload.getMutex().withLock {
    downloadManager.remove(downloadId)
}
