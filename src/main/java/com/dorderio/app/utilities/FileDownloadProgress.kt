package com.dorderio.app.utilities

import android.app.Activity
import com.dorderio.app.network.FileNotificationService

/**
 * Shows that the file at [url] is being downloaded to be shared with [app]: its progress status
 * is posted (see [FileNotificationService.Companion.postDownloadProgress]), which the notifications
 * and the open screens show.
 */
fun Activity.showFileDownloadProgress(app: App, url: String) =
    FileNotificationService.postDownloadProgress(url, app.appName)
