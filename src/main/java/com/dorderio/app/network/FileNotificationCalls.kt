package com.dorderio.app.network

/**
 * Tells the app that the download of [url] (the file [name]) failed; see
 * [FileNotificationService.Companion.postDownloadFail].
 */
fun FileNotificationService.Companion.onDownloadFailed(url: String, name: String, requestId: String) =
    postDownloadFail(url, name, requestId)

/**
 * Tells the app that saving the file [name] of [url] (an export) failed; see
 * [FileNotificationService.Companion.postDownloadFail].
 */
fun FileNotificationService.Companion.saveError(url: String, name: String, requestId: String) =
    postDownloadFail(url, name, requestId)
