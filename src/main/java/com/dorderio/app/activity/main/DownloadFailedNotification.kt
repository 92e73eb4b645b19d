/*
 * Replaces a running download's notification with a failure notice, records the failed save and
 * moves on to the queued download. The file name is read through a shared reference when this
 * runs, so it reflects any later rename. Tapping the notice or its action opens the issue-report
 * redirect, with the export format in the item.
 */
package com.dorderio.app.activity.main

import android.app.PendingIntent
import androidx.core.app.NotificationCompat
import com.dorderio.app.RedirectActivity
import com.dorderio.app.utilities.ExportFormat
import com.dorderio.app.model.Project
import com.dorderio.app.network.FileNotificationService
import com.dorderio.app.network.saveError
import com.dorderio.app.utilities.RedirectTarget
import com.dorderio.core.util.ensureNotificationChannel
import com.dorderio.core.util.getPendingIntentFlags
import com.dorderio.flyers.R
import config.AppInfo as AppInfoProvider
import intents.ActivityStarter
import kotlin.jvm.internal.Ref
import org.jetbrains.anko.notificationManager
import resources.getString as formatStringRes
import resources.getString as getStringRes
import resources.isWhitelabel
import resources.primaryColor

class DownloadFailedNotification(
    val editorActivity: DesignEditorActivity,
    val notificationId: Int,
    val nameWithExtension: Ref.ObjectRef<String>,
    val format: ExportFormat,
    val project: Project,
    val export: Any
) : (DesignEditorActivity) -> Unit {
    override fun invoke(activity: DesignEditorActivity) = with(activity) {
        downloadNotificationBuilder = null

        // The channel is created before the builder uses its id, since Android 8 and later drop
        // notifications posted to an unknown channel.
        ensureNotificationChannel("2.info", getStringRes(R.string.system))

        val nc = NotificationCompat.Builder(this, "2.info").apply {
            setSmallIcon(android.R.drawable.stat_sys_warning)
            setColor(primaryColor)

            // The notice is dismissible and clears itself once tapped, unlike an ongoing progress
            // notification.
            setAutoCancel(true)
            setOngoing(false)

            setContentText(formatStringRes(R.string.failed_to_download_s, nameWithExtension.element))

            if (!isWhitelabel)
                setContentTitle(AppInfoProvider.appName)

            // The notification id is also the PendingIntent request code, so failures with
            // different ids get distinct intents instead of replacing each other's extras.
            val contentIntent = PendingIntent.getActivity(
                this@with,
                notificationId,
                ActivityStarter.createIntent(
                    this@with,
                    RedirectActivity::class.java,
                    Pair("index", RedirectTarget.REPORT_ISSUE.ordinal),
                    Pair("item", "${format.extension()}_save_error")
                ),
                getPendingIntentFlags()
            )

            setContentIntent(contentIntent)
            addAction(
                2131231576,
                formatStringRes(R.string.contact_s, AppInfoProvider.supportEmail),
                contentIntent
            )
        }

        // Posting under the same id replaces whatever notification that id currently shows.
        notificationManager.notify(notificationId, nc.build())

        FileNotificationService.saveError(this@DownloadFailedNotification.project.displayUrl, nameWithExtension.element, export.toString())

        // peek leaves the head in the queue, and an empty queue starts nothing.
        downloadQueue.peek()?.let { editorActivity.startVideoDownload(it) }

        Unit
    }
}
