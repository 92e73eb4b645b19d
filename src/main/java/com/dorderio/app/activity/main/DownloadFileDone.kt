/*
 * Runs on the UI thread after a download task has written its file. It cancels the download
 * notification and registers files without the temp prefix with the system download manager. It
 * then posts a file-downloaded event with the path and a status line. A video sent to this app's
 * own package may be redirected into its video flow; otherwise a shared file is sent to the target
 * package through a content URI. Finally, the next queued download starts if the queue has one.
 */
package com.dorderio.app.activity.main

import android.content.Intent
import androidx.core.content.FileProvider
import resources.getString as formatString
import resources.getString
import c7.AsyncContext
import com.dorderio.app.model.Event
import com.dorderio.app.model.FileAction
import com.dorderio.app.utilities.App
import com.dorderio.app.utilities.RedirectTarget
import com.dorderio.app.utilities.createShareIntent
import com.dorderio.app.utilities.hasFlyrAccess
import com.dorderio.app.utilities.mimeTypeOrOctetStream
import com.dorderio.core.util.serialized as toJsonTyped
import com.dorderio.flyers.R
import logging.Logger2
import com.dorderio.core.util.downloadManager
import org.jetbrains.anko.notificationManager
import com.dorderio.app.model.PdfImportStatus
import config.AppInfo as AddressRules
import java.io.File
import kotlin.jvm.internal.Ref

class DownloadFileDone(
    private val namePrefix: String,
    private val file: Ref.ObjectRef<File>,
    private val mimeType: String,
    private val sharing: Boolean,
    private val extension: String,
    private val task: DownloadFileTask,
    private val asyncContext: AsyncContext
) : (DesignEditorActivity) -> Unit {

    override fun invoke(activity: DesignEditorActivity) {
        // Dropping the builder makes any later progress update from DownloadFileNotify a no-op,
        // and cancelling removes the progress notification already shown.
        activity.downloadNotificationBuilder = null

        activity.notificationManager.cancel(task.notificationId)

        // An empty prefix means the file is a plain download or was shared to this app's own
        // package, so it is listed in the download manager; failures there are only logged.
        if (namePrefix.isEmpty())
            try {
                activity.downloadManager.addCompletedDownload(
                    file.element.name,
                    formatString(R.string.s_download, AddressRules.appName()),
                    true,
                    mimeType,
                    file.element.path,
                    file.element.length(),
                    true
                )
            } catch (e: Throwable) {
                Logger2.log(6, e)
            }

        val path = file.element.path
        // E.g. a plain download of poster.png shows the download-complete text, a newline and
        // poster.png; a share shows the processing text instead.
        val statusLine = "${getString(if (sharing) R.string.processing else R.string.download_complete)}\n${task.nameWithExtension.element}"

        // The event's open action and the flag built from !sharing are set only for plain
        // downloads; shared files get neither.
        Event(
            "cmdFileDownloaded",
            PdfImportStatus(
                "cmdFileDownloaded",
                path,
                0,
                100,
                false,
                !sharing,
                statusLine,
                if (sharing) null else FileAction.OPEN,
                listOf(file.element.path).toJsonTyped<List<String>>()
            )
        ).post(0L)

        // Sharing is true whenever a target package is set, so a video sent to this app without
        // flyr access, or any non-video, falls through to the share branch.
        if (task.shareToPackage == App.THIS.appPackageName() && mimeType.startsWith("video") && hasFlyrAccess()) {
            RedirectTarget.ADD_TO_VIDEO.redirectVideo(
                activity,
                RedirectTarget.VideoRedirect(file.element.path, extension)
            )
        } else if (sharing) {
            // Share the file
            val uriFromFile = FileProvider.getUriForFile(activity, "${activity.packageName}.fileprovider", file.element)
            // The target package is given read permission on the content URI before the share
            // intent starts.
            activity.grantUriPermission(task.shareToPackage, uriFromFile, Intent.FLAG_GRANT_READ_URI_PERMISSION)

            val shareIntent = task.project.createShareIntent(listOf(uriFromFile), task.shareToPackage, extension.mimeTypeOrOctetStream())

            shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

            activity.startActivity(shareIntent)
        }

        // The queue is only peeked here, and the next export is started through the owner's
        // activity.
        activity.downloadQueue.peek()?.let {
            task.owner.activity.startVideoDownload(it)
        }
    }
}
