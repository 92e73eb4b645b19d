/*
 * Updates the download notification with the file name and a downloading heading and shows it
 * under the task's id; it does nothing when no builder is set.
 */
package com.dorderio.app.activity.main

import resources.getString
import com.dorderio.core.util.setHeading
import com.dorderio.flyers.R
import org.jetbrains.anko.notificationManager

class DownloadFileNotify(private val parent: DownloadFileTask) : (DesignEditorActivity) -> Unit {

    override fun invoke(activity: DesignEditorActivity) {
        activity.downloadNotificationBuilder?.setContentText(parent.nameWithExtension.element)?.setHeading(getString(R.string.downloading_file))
        val notificationManager = activity.notificationManager
        activity.downloadNotificationBuilder?.build()?.let { notificationManager.notify(parent.notificationId, it) }
    }
}
