package com.dorderio.core.util

import android.app.NotificationManager
import android.content.Context

/** The system services the notifications of downloads and uploads go through. */
object DownloadManagerUtils {
    /** The notification manager of [context]; see [system.notificationManager]. */
    fun notificationManager(context: Context): NotificationManager = system.notificationManager(context)
}
