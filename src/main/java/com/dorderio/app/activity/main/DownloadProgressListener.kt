/*
 * Turns a download progress callback into an update of the progress notification for the format at
 * the head of the download queue.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.network.NotificationService
import kotlin.jvm.internal.Lambda
import kotlin.math.roundToInt
import org.jetbrains.anko.notificationManager
import org.json.JSONArray
import org.json.JSONObject

class DownloadProgressListener(private val activity: DesignEditorActivity) : Lambda<Unit>(3), Function3<JSONObject?, JSONArray?, String?, Unit> {
    override fun invoke(result: JSONObject?, p1: JSONArray?, p2: String?) {
        // A missing result or key counts as 0.0, and a value of 0.0 posts nothing. A value of
        // 0.426, for example, becomes 43 of 100.
        val progress = result?.optDouble("progress", 0.0) ?: 0.0

        activity.downloadQueue.peek()?.let { format ->
            if (progress > 0) {
                val notificationId = NotificationService.notificationIdFor(format.toString())

                // The update depends on the builder: once DownloadErrorListener has cleared it, no
                // update is posted.
                activity.downloadNotificationBuilder?.setProgress(100, (progress * 100).roundToInt(), false)

                with(activity.notificationManager) {
                    activity.downloadNotificationBuilder?.build()?.let {
                        notify(notificationId, it)
                    }
                }
            }
        }
    }
}
