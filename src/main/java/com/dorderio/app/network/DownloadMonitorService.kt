package com.dorderio.app.network

import android.app.DownloadManager
import android.app.Service
import android.content.Intent
import android.database.Cursor
import android.os.IBinder
import com.dorderio.app.utilities.enqueueDownload
import com.dorderio.app.utilities.userPrefs
import com.dorderio.core.util.downloadManager
import com.dorderio.flyers.R
import common.defaultPrefs
import logging.Logger2
import m3.FragmentUtils
import org.jetbrains.anko.notificationManager
import resources.getString
import java.util.concurrent.Executors

/**
 * Checks a download of the app again and starts it anew when it failed: started by
 * DownloadMonitorWorker a few seconds after DownloadReceiver saw it fail (with the address to try
 * instead), and by the retry action of the failure's notification. The extras are the download's
 * id ("extra_download_id"), its URL ("item"), its file name ("text") and the attempt
 * ("AUTO_RETRY_ATTEMPT", 0 for the user's retry).
 */
class DownloadMonitorService : Service() {
    companion object {
        /**
         * Why the download at [cursor] failed or waits ([DownloadManager.COLUMN_REASON]), and the
         * name of that reason, or nulls when it gives none.
         */
        fun getPauseReason(cursor: Cursor): Pair<Int?, String?> {
            val index = cursor.getColumnIndex(DownloadManager.COLUMN_REASON)
            val reason = if (index >= 0 && !cursor.isNull(index)) cursor.getInt(index) else return null to null

            val name = when (reason) {
                DownloadManager.ERROR_CANNOT_RESUME -> "CANNOT_RESUME"
                DownloadManager.ERROR_DEVICE_NOT_FOUND -> "DEVICE_NOT_FOUND"
                DownloadManager.ERROR_FILE_ALREADY_EXISTS -> "FILE_ALREADY_EXISTS"
                DownloadManager.ERROR_FILE_ERROR -> "FILE_ERROR"
                DownloadManager.ERROR_HTTP_DATA_ERROR -> "HTTP_DATA_ERROR"
                DownloadManager.ERROR_INSUFFICIENT_SPACE -> "INSUFFICIENT_SPACE"
                DownloadManager.ERROR_TOO_MANY_REDIRECTS -> "TOO_MANY_REDIRECTS"
                DownloadManager.ERROR_UNHANDLED_HTTP_CODE -> "UNHANDLED_HTTP_CODE"
                DownloadManager.ERROR_UNKNOWN -> "UNKNOWN"
                DownloadManager.PAUSED_QUEUED_FOR_WIFI -> "QUEUED_FOR_WIFI"
                DownloadManager.PAUSED_WAITING_FOR_NETWORK -> "WAITING_FOR_NETWORK"
                DownloadManager.PAUSED_WAITING_TO_RETRY -> "WAITING_TO_RETRY"
                DownloadManager.PAUSED_UNKNOWN -> "PAUSED_UNKNOWN"
                else -> "HTTP_$reason"
            }

            return reason to name
        }

        /**
         * The message about the download of [localFilename] that failed for [reason], and whether
         * the failure is the device's (no space, no storage), which the user isn't asked to report.
         */
        @Suppress("UNUSED_PARAMETER")
        fun buildErrorMessage(reason: Int?, localFilename: String, cursor: Cursor): Pair<String, Boolean> {
            val failed = getString(R.string.failed_to_download_s, localFilename)

            return when (reason) {
                DownloadManager.ERROR_INSUFFICIENT_SPACE, DownloadManager.ERROR_DEVICE_NOT_FOUND, DownloadManager.ERROR_FILE_ERROR ->
                    failed to true
                else -> "$failed ${getString(R.string.please_try_again_soon)}" to false
            }
        }
    }

    private val executor = Executors.newSingleThreadExecutor()

    override fun onBind(intent: Intent): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val downloadId = intent?.getLongExtra("extra_download_id", 0L) ?: 0L
        val url = intent?.getStringExtra("item")
        val name = intent?.getStringExtra("text")
        val attempt = intent?.getIntExtra("AUTO_RETRY_ATTEMPT", 0) ?: 0

        if (downloadId == 0L || url == null || name == null) {
            stopSelf(startId)
            return START_NOT_STICKY
        }

        executor.execute {
            try {
                check(downloadId, url, name, attempt)
            } catch (t: Throwable) {
                Logger2.log(6, t)
            } finally {
                stopSelf(startId)
            }
        }

        return START_NOT_STICKY
    }

    /**
     * A download that succeeded or is still under way is left to DownloadReceiver; one that
     * failed (or is gone) is started again from [url], keeping what was to be done with its file
     * and counting the attempt.
     */
    private fun check(downloadId: Long, url: String, name: String, attempt: Int) {
        val monitored = FragmentUtils.getMonitoredDownloads(this)
        monitored += downloadId

        val status = downloadManager.query(DownloadManager.Query().setFilterById(downloadId))?.use { cursor ->
            if (cursor.moveToFirst()) cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)) else null
        }

        if (status == DownloadManager.STATUS_SUCCESSFUL || status == DownloadManager.STATUS_RUNNING || status == DownloadManager.STATUS_PENDING) {
            monitored -= downloadId
            return
        }

        downloadManager.remove(downloadId)
        monitored -= downloadId

        val newId = enqueueDownload(url, name) ?: return

        Logger2.d("Download $downloadId restarted as $newId, attempt $attempt")

        val prefs = userPrefs
        prefs.getString("prefsKeyShareAfterDownload_$downloadId", null)?.let { requestId ->
            prefs.edit()
                .putString("prefsKeyShareAfterDownload_$newId", requestId)
                .remove("prefsKeyShareAfterDownload_$downloadId")
                .commit()
        }
        defaultPrefs().edit().putInt("prefsKeyAutoRetryAttemptFor_$newId", attempt).commit()

        // The failure's notification gives way to the download's own
        notificationManager.cancel(NotificationService.notificationIdFor(downloadId.toString()))
    }

    override fun onDestroy() {
        executor.shutdown()
        super.onDestroy()
    }
}
