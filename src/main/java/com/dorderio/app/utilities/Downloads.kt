package com.dorderio.app.utilities

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import com.dorderio.app.model.Event
import com.dorderio.core.util.downloadManager
import com.dorderio.flyers.R
import config.AppInfo
import logging.logException
import resources.getString

/*
 * Downloads of the files the app makes on the server (exports, conversions, merged PDFs) through
 * the system's download manager: a file lands in the Downloads folder under its name, and
 * DownloadReceiver takes over once it is there.
 */

/**
 * Has the download manager fetch [url] into the Downloads folder as [name], announced in the
 * system's notifications; the download's id, or null when it could not be queued.
 */
fun Context.enqueueDownload(url: String, name: String): Long? = try {
    val request = DownloadManager.Request(Uri.parse(url))
        .setTitle(name)
        .setDescription(getString(R.string.s_download, AppInfo.supportTargetAppName))
        .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
        .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name.replace('/', '-'))

    downloadManager.enqueue(request)
} catch (t: Throwable) {
    logException(t)
    null
}

/** Has the download manager fetch [url] as [name] for [context]; see [Context.enqueueDownload]. */
@JvmName("enqueueDownloadFor")
fun enqueueDownload(context: Context, url: String, name: String): Long? = context.enqueueDownload(url, name)

/**
 * Downloads the file at [url] as [name] for [context] (see [Context.enqueueDownload]): the
 * download's id, which stands for the file until it is there, or null when it could not start.
 */
fun downloadFile(context: Context, url: String, name: String): Long? = context.enqueueDownload(url, name)

/** Tells the screens that follow the app's downloads that a download was handed on (shared, opened or stored). */
@Suppress("UNUSED_PARAMETER")
fun onDownloadExecuted(context: Context) = Event("cmdFileDownloadExecuted").post(0L)
