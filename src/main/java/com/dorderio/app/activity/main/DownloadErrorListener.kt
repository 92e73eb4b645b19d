/*
 * Handles a failed export download in the design editor. It logs the error and removes the failed
 * format from the head of the activity's download queue. It then posts a failure notice for that
 * format, which opens a report-issue screen, and starts the next queued format. It shares the
 * queue and downloadNotificationBuilder with DownloadProgressListener, which only peeks at the
 * head, so this listener is what moves the queue on after a failure.
 */
package com.dorderio.app.activity.main

import android.app.PendingIntent
import androidx.core.app.NotificationCompat
import com.dorderio.app.RedirectActivity
import com.dorderio.app.network.FileNotificationService
import com.dorderio.app.network.onDownloadFailed
import com.dorderio.app.network.NotificationService
import com.dorderio.app.utilities.RedirectTarget
import com.dorderio.core.util.ensureNotificationChannel
import com.dorderio.core.util.getPendingIntentFlags
import com.dorderio.flyers.R
import config.AppInfo as AppInfoProvider
import kotlin.jvm.internal.Lambda
import logging.Logger2 as Logger
import org.jetbrains.anko.intentFor
import org.jetbrains.anko.notificationManager
import org.json.JSONArray
import org.json.JSONObject
import resources.getString as formatString
import resources.primaryColor as getColor
import resources.getString
import resources.notificationShowsAppName as isAdvancedMode

class DownloadErrorListener(private val activity: DesignEditorActivity) : Lambda<Unit>(3), Function3<JSONObject?, JSONArray?, String?, Unit> {
    override fun invoke(f: JSONObject?, p1: JSONArray?, p2: String?) {
        // Cleared first so a late progress callback, which acts only through this builder, cannot
        // repost progress over the failure notice.
        activity.downloadNotificationBuilder = null

        // The logged message is the JSON result when present, otherwise the error string.
        Logger.error(Exception(f?.toString() ?: p2))

        // Notify the user that the download failed and offer to report the issue
        activity.downloadQueue.poll()?.let { format ->
            activity.project?.let { project ->
                val notificationId = NotificationService.notificationIdFor(format.toString())
                // File name shown to the user: a project titled Menu with extension pdf gives
                // Menu.pdf.
                val name = "${project.title}.${format.format.extension()}"

                with(activity.notificationManager) {
                    ensureNotificationChannel(activity, "2.info", getString(R.string.system))

                    val nb = NotificationCompat.Builder(activity, "2.info")
                        .setSmallIcon(android.R.drawable.stat_sys_warning)
                        .setColor(getColor(activity))
                        .setAutoCancel(true)
                        .setOngoing(false)
                        .setContentText(formatString(R.string.failed_to_download_s, name))

                    if (!isAdvancedMode)
                        nb.setContentTitle(AppInfoProvider.title())

                    // The notification id is also the request code, so each format keeps its own
                    // PendingIntent. The extras pick the report-issue target and tag it, for
                    // example pdf_save_error.
                    val pi = PendingIntent.getActivity(
                        activity,
                        notificationId,
                        activity.intentFor<RedirectActivity>(
                            "index" to RedirectTarget.REPORT_ISSUE.ordinal,
                            "item" to "${format.format.extension()}_save_error"
                        ),
                        getPendingIntentFlags()
                    )
                    nb.setContentIntent(pi)

                    nb.addAction(2131231576, formatString(R.string.contact_s, AppInfoProvider.contactName()), pi)

                    // Uses the same id that DownloadProgressListener derives for this format, so
                    // the failure notice replaces the progress notification.
                    notify(notificationId, nb.build())
                    FileNotificationService.onDownloadFailed(project.displayUrl, name, format.toString())
                }

                // Peek, not poll: the next format stays at the head, where the progress listener
                // and the next failure callback look for it.
                activity.downloadQueue.peek()?.let(activity::startVideoDownload)
            }
        }
    }
}
