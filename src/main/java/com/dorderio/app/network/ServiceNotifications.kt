package com.dorderio.app.network

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import androidx.annotation.StringRes
import androidx.core.app.NotificationCompat
import com.dorderio.app.model.Event
import com.dorderio.app.model.FileAction
import com.dorderio.app.utilities.getPrefs
import com.dorderio.core.util.fileFrom
import com.dorderio.core.util.scopeOf
import kotlinx.coroutines.CoroutineScope
import org.jetbrains.anko.notificationManager
import java.io.File

/*
 * The notification services' calls under the names their subclasses use. The work is done by the
 * members of NotificationService and FileNotificationService: a progress notification
 * (buildFileProgressNotification, buildStatusNotification), a failure with retry
 * (notifyWithText, notifyWithResId), a success (showSuccessNotificationWrapper) or a status
 * without progress (notifyStatus), each also posted as a PdfImportStatus event. A service that
 * names one of these calls otherwise imports it under that name (e.g. notifyAction as postError).
 */

/** The notification id of [uri]; see [NotificationService.notificationIdFor]. */
fun NotificationService.Companion.notificationId(uri: String): Int = notificationIdFor(uri)

/** Hides the notification of [uri], ending its work when [cancel] (the next queued intent runs); see [NotificationService.hideNotification]. */
fun NotificationService.hideNotification(uri: String, cancel: Boolean) = hideNotification(uri, processNext = cancel)

/** Hides the current notification, ending its work when [cancel]; see [NotificationService.hideCurrentNotification]. */
fun NotificationService.hideCurrentNotification(cancel: Boolean) = hideCurrentNotification(processNext = cancel)

/** Shows [text] as the indeterminate (or finished) progress of [uri]; see [NotificationService.buildProgressNotification]. */
fun NotificationService.showNotification(uri: String, text: String, indeterminate: Boolean): NotificationCompat.Builder =
    buildProgressNotification(uri, text, indeterminate = indeterminate)

/**
 * Shows an alert about [uri]: [text], opening [contentIntent] (else retrying [retry]) when tapped,
 * at the highest priority when [important]; [configure] adds the rest. See
 * [NotificationService.showFailureNotification].
 */
fun NotificationService.showAlertNotification(
    retry: Intent?,
    uri: String,
    text: String,
    contentIntent: PendingIntent? = null,
    important: Boolean = false,
    configure: ((NotificationCompat.Builder) -> Unit)? = null
) = showFailureNotification(retry, uri, text, null, contentIntent, important) { configure?.invoke(this) }

/** Removes the notification left for [uri] by an earlier attempt, without touching the running work. */
fun NotificationService.removeNotification(uri: String) = notificationManager.cancel(NotificationService.notificationIdFor(uri))

/** The PendingIntent that cancels all the work of this service; see [NotificationService.createCancelAllIntent]. */
fun NotificationService.cancelAllPendingIntent(): PendingIntent? = createCancelAllIntent()

/** A new notification builder of this service; see [NotificationService.createBaseBuilder]. */
fun NotificationService.createNotificationBuilder(): NotificationCompat.Builder = createBaseBuilder()

/** The scope that this service's background work runs in; see [scopeOf]. */
val NotificationService.scope: CoroutineScope
    get() = scopeOf(this)

/** Whether the work on [uri] was cancelled: its cancellation is then carried out; see [FileNotificationService.cancelUpload]. */
fun FileNotificationService.isCanceled(uri: String): Boolean = cancelUpload(uri)

/** Whether pinging for a link of this service goes on; see [FileNotificationService.keepPinging]. */
val FileNotificationService.shouldKeepPinging: (NotificationService, String) -> Boolean
    get() = keepPinging

/** The event command under which this service's failures are posted, and cleared. */
val FileNotificationService.cancelShareNotification: String?
    get() = cancelStatusUri

/**
 * Shows [text] as the progress of [uri] ([progress] percent, or [indeterminate]), reusing
 * [replaceBuilderPre1] when given so that one notification shows the whole task: kept on screen
 * while [foreground], closed when tapped if [autoCancel], alerting only once if [onlyAlertOnce].
 */
fun FileNotificationService.createNotificationBuilder(
    uri: String,
    text: String,
    progress: Int = 100,
    indeterminate: Boolean = false,
    foreground: Boolean = isForeground(),
    autoCancel: Boolean = !foreground,
    onlyAlertOnce: Boolean = false,
    replaceBuilderPre1: NotificationCompat.Builder? = null
): NotificationCompat.Builder = buildStatusNotification(
    uri, text, progress, indeterminate, foreground, autoCancel, onlyAlertOnce,
    notificationBuilder = replaceBuilderPre1 ?: createBaseBuilder()
)

/**
 * Shows [text] as the progress of [uri]; [useCustomTitle] lets the text wrap over several lines,
 * [enableCancellation] adds the action that cancels the work. See
 * [FileNotificationService.buildStatusNotification].
 */
fun FileNotificationService.notifyProgress(
    uri: String,
    text: String,
    progress: Int = 100,
    indeterminate: Boolean = false,
    useCustomTitle: Boolean = false,
    enableCancellation: Boolean = false
): NotificationCompat.Builder {
    val builder = createBaseBuilder()

    if (enableCancellation)
        cancelAllPendingIntent()?.let { builder.addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(android.R.string.cancel), it) }

    return buildStatusNotification(uri, text, progress, indeterminate, useBigText = useCustomTitle, notificationBuilder = builder)
}

/**
 * Shows [text] as the progress of [uri] at [progress] percent (or [indeterminate]); with
 * [hideProgress] the notification leaves out the bar, while the posted status keeps the value.
 */
fun FileNotificationService.notifyWithResId(
    uri: String,
    text: String,
    progress: Int = 100,
    indeterminate: Boolean = false,
    hideProgress: Boolean = false
): NotificationCompat.Builder {
    val builder = buildStatusNotification(uri, text, progress, indeterminate)

    if (hideProgress) {
        builder.setProgress(0, 0, false)
        showNotification(uri, builder, isProgress = true)
    }

    return builder
}

/** Shows that the work on [uri] is under way, with the processing text; see [FileNotificationService.buildFileProgressNotification]. */
fun FileNotificationService.notifyProcessing(uri: String): NotificationCompat.Builder =
    buildFileProgressNotification(uri, defaultStatus, indeterminate = true)

/** Shows [text] as the indeterminate progress of [uri]; see [FileNotificationService.buildFileProgressNotification]. */
fun FileNotificationService.postStatus(uri: String, text: String): NotificationCompat.Builder =
    buildFileProgressNotification(uri, text, indeterminate = true)

/** Shows [name] as the progress of [uri] ([indeterminate] or finished); see [FileNotificationService.buildFileProgressNotification]. */
fun FileNotificationService.postProgress(uri: String, name: String, indeterminate: Boolean = false): NotificationCompat.Builder =
    buildFileProgressNotification(uri, name, indeterminate = indeterminate)

/** Shows [text] as the indeterminate progress of [uri], alerting only once if [onlyAlertOnce]; see [FileNotificationService.buildStatusNotification]. */
fun FileNotificationService.notifyStatus(uri: String, text: String, indeterminate: Boolean, onlyAlertOnce: Boolean = false): NotificationCompat.Builder =
    buildStatusNotification(uri, text, indeterminate = indeterminate, silent = onlyAlertOnce)

/**
 * Tells that this service is done with [uri] and that the server (or the user) takes it on: [text]
 * under [heading], offering [action] (through [contentIntent]). Such a status shows no progress,
 * whether the work goes on for an unknown time ([indeterminate]) or not ([hideProgress]). See
 * [FileNotificationService.notifyStatus].
 */
@Suppress("UNUSED_PARAMETER")
fun FileNotificationService.notifyWithStatus(
    uri: String,
    text: String,
    heading: String?,
    action: FileAction? = null,
    contentIntent: PendingIntent? = null,
    indeterminate: Boolean = false,
    hideProgress: Boolean = !indeterminate,
    builder: ((NotificationCompat.Builder) -> Unit)? = null
) = notifyStatus(uri, text, heading, action, contentIntent, ongoing = false, autoCancel = contentIntent != null) {
    builder?.invoke(this)
}

/** Tells that the server works on [uri], [block] adding to the notification; see [notifyWithStatus]. */
fun FileNotificationService.postProcessingStatus(
    uri: String,
    text: String,
    heading: String?,
    action: FileAction? = null,
    contentIntent: PendingIntent? = null,
    block: ((NotificationCompat.Builder) -> Unit)? = null
) = notifyWithStatus(uri, text, heading, action, contentIntent, builder = block)

/**
 * Shows the failure of the work on [uri]: [text] (by default, that the file failed to upload),
 * [actionText] and [action], retrying [retry] or opening [contentIntent]; see
 * [FileNotificationService.notifyWithText].
 */
fun FileNotificationService.notifyAction(
    retry: Intent?,
    uri: String,
    text: String? = null,
    actionText: String? = null,
    action: FileAction? = null,
    contentIntent: PendingIntent? = null,
    modify: ((NotificationCompat.Builder) -> Unit)? = null
) = if (text == null)
    notifyWithText(retry, uri, actionText = actionText, action = action, cancelAction = contentIntent, modifyNotification = modify)
else
    notifyWithText(retry, uri, text, actionText, action, contentIntent, modify)

/**
 * Shows the failure of the work on [uri]: [text] and the string [resId], retrying [retry] or
 * opening [contentIntent]; [modify] adds to the notification. See
 * [FileNotificationService.notifyWithResId].
 */
fun FileNotificationService.notifyWithText(
    retry: Intent?,
    uri: String,
    text: String,
    @StringRes resId: Int,
    action: FileAction? = null,
    contentIntent: PendingIntent? = null,
    modify: ((NotificationCompat.Builder) -> Unit)? = null
) = notifyWithResId(retry, uri, text, resId, action, contentIntent) { modify?.invoke(this) }

/** Shows the failure of the work on [fileUrl]: [message] and the string [messageRes]; see [notifyWithText]. */
fun FileNotificationService.postActionStatus(
    retry: Intent?,
    fileUrl: String,
    message: String,
    @StringRes messageRes: Int,
    action: FileAction? = null,
    contentIntent: PendingIntent? = null
) = notifyWithText(retry, fileUrl, message, messageRes, action, contentIntent)

/**
 * Shows that the work on [uri] succeeded: [text] (by default, that the file was uploaded),
 * [actionText] and [action], opening [tapActionIntent]; [configure] adds to the notification. See
 * [FileNotificationService.showSuccessNotificationWrapper].
 */
fun FileNotificationService.showFileNotification(
    uri: String,
    text: String?,
    actionText: String?,
    action: FileAction?,
    tapActionIntent: PendingIntent?,
    indeterminate: Boolean = false,
    configure: ((NotificationCompat.Builder) -> Unit)? = null
) = if (text == null)
    showSuccessNotificationWrapper(uri, actionText = actionText, action = action, tapActionIntent = tapActionIntent, indeterminate = indeterminate) { configure?.invoke(this) }
else
    showSuccessNotificationWrapper(uri, text, actionText, action, tapActionIntent, indeterminate) { configure?.invoke(this) }

/**
 * Clears the status posted under the event [command]: the stored one too when [doDelete]; see
 * [FileNotificationService.storeAndPostStatus].
 */
fun FileNotificationService.clearStatus(command: String, doDelete: Boolean = true) = with(this) {
    if (doDelete)
        command.storeAndPostStatus(null)
    else
        Event(command, obj = null, storage = false).post(0L)
}

/** Clears the status posted under the event [command], and the stored one once [itemFinished]; see [clearStatus]. */
fun FileNotificationService.dismissNotification(command: String, itemFinished: Boolean = true) = clearStatus(command, itemFinished)

/** Drops the queued intents for [item], which this service is done with. */
fun NotificationService.removeItem(item: String) {
    intentQueue.removeAll { it.getStringExtra("item") == item }
}

/** Announces the download of [url] (several, comma separated) as [name]; see [FileNotificationService.Companion.postDownloadProgress]. */
@Suppress("UNUSED_PARAMETER")
fun FileNotificationService.Companion.notifyDownloadStarted(url: String, name: String, autoOpen: Boolean = false) =
    postDownloadProgress(url, name)

/** Announces that the download of [url] failed; see [FileNotificationService.Companion.postDownloadFail]. */
fun FileNotificationService.Companion.notifyDownloadFailed(url: String, name: String, requestId: String) =
    postDownloadFail(url, name, requestId)

/** Announces the download of [url] as [name]; a document's conversion takes longer than an image's. */
fun FileNotificationService.Companion.postDownloadProgress(url: String, name: String, fromDocument: Boolean) =
    postDownloadProgress(url, name, longTask = fromDocument)

/** The file that [intent] names; see [FileUploadService.getFile]. */
fun FileUploadService.getFile(intent: Intent, userPrefs: SharedPreferences = getPrefs(), callback: (file: File?) -> Unit) =
    with(this) { intent.getFile(userPrefs, callback) }

/**
 * Copies the content that [intent] points to into [tempContentUriFolder], telling [onProgress] the
 * name of the file first; see [Context.fileFrom].
 */
fun Context.fileFrom(
    intent: Intent,
    tempContentUriFolder: File,
    onProgress: (fileName: String) -> Unit,
    callback: (File?, String?) -> Unit
): Pair<File?, String?> {
    onProgress(intent.data?.lastPathSegment?.substringAfterLast(File.separator).orEmpty())

    return fileFrom(intent, tempContentUriFolder, callback = callback)
}

/**
 * Shows that [name] is being downloaded from [url]; with [overwrite] an earlier download of that
 * name is removed from the Downloads folder first, so the new file keeps the name. Whether the file
 * opens once downloaded ([onDownloaded]) is up to what is kept for its download (see
 * DownloadReceiver).
 */
@Suppress("UNUSED_PARAMETER")
fun FileNotificationService.startDownload(url: String, name: String, overwrite: Boolean = false, onDownloaded: Boolean = false): NotificationCompat.Builder {
    if (overwrite)
        File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS), name).takeIf { it.exists() }?.delete()

    return buildFileProgressNotification(url, name, indeterminate = true)
}

/** Shows that the work on [uri] failed with [text], offering to retry [intent]; see [NotificationService.showFailureNotification]. */
fun NotificationService.showFailureNotification(intent: Intent?, uri: String, text: String) =
    showFailureNotification(intent, uri, text, null)
