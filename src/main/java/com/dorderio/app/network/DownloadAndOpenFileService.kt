/*
 * Reads a URL from the intent, starts the download, then checks the link and lets
 * DownloadAndOpenFileServiceHandleIntent1 continue once the check finishes.
 */
package com.dorderio.app.network

import android.content.Intent
import com.dorderio.app.utilities.pingForExistingLink
import com.dorderio.flyers.R
import logging.logException

class DownloadAndOpenFileService : FileDownloadService() {

    override val defaultStatus: String get() = core.getString(R.string.check_your_notifications_for_requested_download)

    override fun onHandleIntent(intent: Intent) {
        val url = intent.getStringExtra("argUrlString")

        // Without a URL nothing is downloaded: the error is logged and the notification is hidden.
        if (url == null) {
            logException(Exception("No URL set for download"))
            hideNotification(toString(), true)
            return
        }

        // The name is everything after the final slash, so a URL ending in /docs/menu.pdf yields
        // menu.pdf; if there is no slash, the whole URL is kept.
        val name = url.substringAfterLast('/')

        startDownload(url, name, overwrite = true, onDownloaded = true)

        pingForExistingLink(url, this, scope = scope, isDone = DownloadAndOpenFileServiceHandleIntent1(url, name, intent))
    }

}
