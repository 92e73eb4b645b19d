/*
 * Reports the state of work on a file, keyed by its path or URL, both as Android notifications and
 * as posted `Event`s carrying a `PdfImportStatus`, and can keep the latest status in preferences
 * for a signed-in user. Progress goes through `buildFileProgressNotification`, failures through
 * `notifyWithText` and successes through `showSuccessNotificationWrapper`. Each first shows a
 * notification through the base service, then hands a status to `storeAndPostStatus` under the
 * command a subclass supplies; a null command skips the posting. Notification ids come from the
 * shared `NotificationService.notificationIds` map, keyed by the uri. Cancelling clears the
 * failure status, and `notifyStatus` also runs the next queued intent.
 */
package com.dorderio.app.network

import android.app.PendingIntent
import android.content.Intent
import androidx.annotation.StringRes
import androidx.core.app.NotificationCompat
import com.dorderio.app.model.Event
import com.dorderio.app.model.FileAction
import com.dorderio.app.utilities.enqueueDownload
import com.dorderio.app.utilities.hideUrl
import com.dorderio.app.utilities.prefs
import com.dorderio.app.utilities.userId
import com.dorderio.core.util.addAction
import com.dorderio.core.util.deleteIfInTempFolder
import com.dorderio.core.util.setHeading
import com.dorderio.flyers.R
import resources.getString as formatRes
import common.putObject
import common.put as putString
import common.remove as removeKey
import resources.getString as stringRes
import common.cacheDir as tempFolder
import logging.logDebug
import com.dorderio.app.model.PdfImportStatus
import config.AppInfo
import resources.notificationShowsAppName
import com.dorderio.core.util.isUrl as startsWithHttp
import java.io.File

/**
 * Base class for notification services that track a file and also post its status as events.
 *
 * @param uploadingPrefix Preferences key under which the latest status is stored (if any).
 * @param statusPrefix Event command used to post progress statuses (if any).
 * @param shareNotificationUri Event command used to post success statuses (if any).
 * @param cancelUri Event command used to post failure statuses, cleared again on cancel (if any).
 */
abstract class FileNotificationService(
    val uploadingPrefix: String?,
    val statusPrefix: String?,
    val shareNotificationUri: String?,
    val cancelUri: String?
) : NotificationService() {

    /**
     * Command for progress statuses in `buildFileProgressNotification` and `notifyStatus`; when it
     * is null, neither posts a progress status.
     */
    open val statusUri: String?
        get() = statusPrefix

    /**
     * Passed as `shareUrl` on failure and success statuses; by default they carry none.
     */
    open val shareUri: String?
        get() = null

    /**
     * Preferences key that `storeAndPostStatus` writes to or clears; null turns off storing.
     */
    open val prefsKey: String?
        get() = uploadingPrefix

    /**
     * Command for failure statuses; `cancelUpload` and `onCancelAll` also post a null status under
     * it to clear that status.
     */
    open val cancelStatusUri: String?
        get() = cancelUri

    /**
     * Calling this runs `cancelUpload` for the id, with all its side effects, and yields true once
     * the id is no longer pending afterwards.
     */
    open val keepPinging: (NotificationService, String) -> Boolean = { _, id -> !cancelUpload(id) }

    /**
     * Appended as a second line to the text of every status that `buildFileProgressNotification`
     * posts.
     */
    open val defaultStatus: String
        get() = processingText

    /**
     * If work on `uri` was pending, it logs the uri in hidden form, clears the failure status and
     * deletes a local file that lies in the temp folder. The return value is whether `uri` is
     * still pending after that; if so, the notification is cancelled.
     */
    open fun cancelUpload(uri: String): Boolean {
        val wasPending = isPendingFor(uri)

        if (wasPending) {
            logDebug("Cancelled ${uri.hideUrl()}")

            cancelStatusUri?.let { it.storeAndPostStatus(null) }

            // Only non-URL values are treated as file paths, so a remote source is never deleted.
            if (!uri.startsWithHttp())
                File(uri).deleteIfInTempFolder(tempFolder.path)
        }

        // Checked again after the cleanup above; this second result decides the hiding and the
        // return value.
        val isStillPending = isPendingFor(uri)

        if (isStillPending) {
            // The whole intent queue is dropped only when no id is currently queued.
            if (queuedId == null)
                intentQueue.clear()

            hideNotification(uri, cancel = true)
        }

        return isStillPending
    }

    /**
     * Resolves `resId` to its string and passes it as the action text to `notifyWithText`. In the
     * default text, an http uri shows the name stored under `prefsKeyNameForUrl_<uri>`, or the uri
     * itself if none is stored. Any other uri shows its file name, so "/x/a.pdf" gives "a.pdf".
     */
    fun notifyWithResId(
        retry: Intent?,
        uri: String,
        text: String = formatRes(
            R.string.failed_to_upload_s,
            if (uri.startsWithHttp()) prefs.getString("prefsKeyNameForUrl_$uri", uri) else File(uri).name
        ),
        @StringRes resId: Int,
        action: FileAction? = null,
        cancelAction: PendingIntent? = null,
        modifyNotification: (NotificationCompat.Builder.() -> Unit)? = null
    ) = notifyWithText(retry, uri, text, stringRes(resId), action, cancelAction, modifyNotification)

    /**
     * Shows the failure notification, then, if a failure command is set, posts a finished status
     * (progress 100, not indeterminate) for the same uri.
     */
    open fun notifyWithText(
        retry: Intent?,
        uri: String,
        text: String = formatRes(
            R.string.failed_to_upload_s,
            if (uri.startsWithHttp()) prefs.getString("prefsKeyNameForUrl_$uri", uri) else File(uri).name
        ),
        actionText: String? = null,
        action: FileAction? = null,
        cancelAction: PendingIntent? = null,
        modifyNotification: ((NotificationCompat.Builder) -> Unit)? = null
    ) {
        showFailureNotification(retry, uri, text, actionText, cancelAction, false, modifyNotification)

        cancelStatusUri?.let {
            val statusEvent = cancelStatusUri!!
            val notificationIds = NotificationService.notificationIds
            // The id is assigned only the first time a uri is seen, so later posts reuse it. A
            // hash of 0 becomes 1, so the stored id is never 0.
            if (!notificationIds.containsKey(uri)) {
                val hashCode = uri.hashCode()
                notificationIds[uri] = if (hashCode == 0) 1 else hashCode
            }
            val id = notificationIds[uri]!!

            // Text "T" with action text "A" becomes "T\nA". The action falls back to RETRY only
            // when a retry intent exists; otherwise it is null.
            val pdfStatus = PdfImportStatus(
                    statusEvent,
                    uri,
                    id,
                    100,
                    false,
                    false,
                    text + if (actionText != null) "\n$actionText" else "",
                    action ?: if (retry != null) FileAction.RETRY else null,
                    shareUrl = shareUri
            )

            it.storeAndPostStatus(pdfStatus)
        }
    }

    /**
     * Sends base-class progress builds through the file variant with its defaults, so `consume`
     * there is `!isRemote`.
     */
    override fun buildProgressNotification(
        uri: String,
        text: String,
        progress: Int,
        indeterminate: Boolean,
        isRemote: Boolean,
        notificationBuilder: NotificationCompat.Builder
    ): NotificationCompat.Builder = buildFileProgressNotification(
        uri, text, progress, indeterminate, isRemote, notificationBuilder = notificationBuilder
    )

    /**
     * Adds the cancel action before the base builder runs, then posts a status unless the work is
     * remote and `consume` is false.
     */
    open fun buildFileProgressNotification(
        uri: String,
        text: String,
        progress: Int = 100,
        indeterminate: Boolean = false,
        isRemote: Boolean = false,
        consume: Boolean = !isRemote,
        showActions: Boolean = false,
        hideCancelAction: Boolean = false,
        notificationBuilder: NotificationCompat.Builder = createNotificationBuilder()
    ): NotificationCompat.Builder {
        if (showActions && !hideCancelAction) {
            // The cancel action is added only when a cancel-all pending intent exists.
            cancelAllPendingIntent()?.let { notificationBuilder.addAction(2131231473, android.R.string.cancel, it) }
        }

        super.buildProgressNotification(uri, text, progress, indeterminate, isRemote, notificationBuilder)

        if (consume || !isRemote) {
            statusUri?.let {
                val statusEvent = statusUri!!
                val notificationIds = NotificationService.notificationIds
                if (!notificationIds.containsKey(uri)) {
                    val hashCode = uri.hashCode()
                    notificationIds[uri] = if (hashCode == 0) 1 else hashCode
                }
                val id = notificationIds[uri]!!

                // Progress statuses offer CANCEL only when actions are shown. `text` "T" becomes
                // "T\n" followed by `defaultStatus`.
                val pdfStatus = PdfImportStatus(
                        statusEvent, uri, id, progress, indeterminate, false,
                        text + "\n" + defaultStatus,
                        if (showActions) FileAction.CANCEL else null
                )

                // `consume` is passed on as the event's `storage` flag. Preferences are still
                // written for a signed-in user either way.
                it.storeAndPostStatus(pdfStatus, consume)
            }
        }

        return notificationBuilder
    }

    /**
     * Shows the success notification, then posts a status with progress 100 under
     * `shareNotificationUri`, if one is set. The default text names the file the same way as in
     * `notifyWithResId`.
     */
    open fun showSuccessNotificationWrapper(
        uri: String,
        text: String = formatRes(
            R.string.successfully_uploaded_s,
            if (uri.startsWithHttp()) prefs.getString("prefsKeyNameForUrl_$uri", uri) else File(uri).name
        ),
        actionText: String? = null,
        action: FileAction? = null,
        tapActionIntent: PendingIntent? = null,
        indeterminate: Boolean = false,
        isRemote: Boolean = tapActionIntent == null,
        modifyNotification: (NotificationCompat.Builder.() -> Unit)? = null
    ) {
        showSuccessNotification(uri, text, actionText, tapActionIntent, indeterminate, modifyNotification)

        shareNotificationUri?.let {
            val notificationIds = NotificationService.notificationIds
            if (!notificationIds.containsKey(uri)) {
                val hashCode = uri.hashCode()
                notificationIds[uri] = if (hashCode == 0) 1 else hashCode
            }
            val id = notificationIds[uri]!!

            val pdfStatus = PdfImportStatus(
                    it,
                    uri,
                    id,
                    100,
                    indeterminate,
                    false,
                    text + if (actionText != null) "\n$actionText" else "",
                    action,
                    shareUrl = shareUri
            )

            it.storeAndPostStatus(pdfStatus)
        }
    }

    /**
     * On a successful enqueue, the download id is mapped to `requestId` in preferences. An
     * indeterminate progress status is posted if a status command exists, and the request's
     * notification is then cancelled. If no download id comes back, a failure is shown for the URL
     * with `retryIntent` as the retry.
     */
    fun downloadFile(retryIntent: Intent, url: String, name: String, requestId: String, statusHeading: String) {
        val downloadId = enqueueDownload(this, url, name)

        if (downloadId != null) {
            prefs.putString("prefsKeyShareAfterDownload_$downloadId", requestId)

            if (statusUri != null)
                postDownloadProgress(url, name, requestId, statusUri!!, statusHeading = statusHeading)

            hideNotification(requestId, cancel = true)
        } else {
            notifyWithText(
                retryIntent,
                url,
                formatRes(R.string.failed_to_download_s, name)
            )
        }
    }

    /**
     * Stores [pdfStatus] under [prefsKey] for a signed in user, or removes it there when null, and posts it as an
     * event with this command.
     */
    fun String.storeAndPostStatus(pdfStatus: PdfImportStatus?, storage: Boolean = true) {
        // The receiver string is the event command. A null status clears the stored entry and
        // still posts an event carrying no object.
        logDebug("About to post $pdfStatus")

        // Nothing is stored or removed unless a key is set and the user id is non-empty.
        prefsKey?.let { prefsKey ->
            if (com.dorderio.app.utilities.userId.isNotEmpty()) {
                if (pdfStatus != null)
                    prefs.putObject(prefsKey, pdfStatus)
                else
                    prefs.removeKey(prefsKey)
            }
        }

        Event(this, obj = pdfStatus, storage = storage).post(0L)
    }

    /**
     * Clears the stored and posted failure status when everything is cancelled.
     */
    override fun onCancelAll() {
        cancelStatusUri?.let { it.storeAndPostStatus(null) }
    }

    /**
     * Shows the progress of the work on [uri] on [notificationBuilder] and posts it, through
     * [buildFileProgressNotification]: [text] at [status] percent (or [indeterminate]); [ongoing]
     * keeps the notification from being swiped away, [autoCancel] closes it when tapped, [silent]
     * lets only its first showing alert the user, and [useBigText] lets a long [text] wrap.
     */
    open fun buildStatusNotification(
        uri: String,
        text: String,
        status: Int = 100,
        indeterminate: Boolean = false,
        ongoing: Boolean = isForeground(),
        autoCancel: Boolean = !isForeground(),
        silent: Boolean = false,
        useBigText: Boolean = false,
        notificationBuilder: NotificationCompat.Builder = createBaseBuilder()
    ): NotificationCompat.Builder {
        // By default a foreground service's notification stays put and is not closed on tap, and a
        // background one the reverse.
        notificationBuilder.setOngoing(ongoing).setAutoCancel(autoCancel).setOnlyAlertOnce(silent)

        if (useBigText)
            notificationBuilder.setStyle(NotificationCompat.BigTextStyle().bigText(text))

        // `isRemote` stays false here, so `consume` is true and the status is stored as well as
        // posted.
        return buildFileProgressNotification(uri, text, status, indeterminate, notificationBuilder = notificationBuilder)
    }

    /**
     * Shows where the work on [uri] stands, without a progress bar: [message] under the heading
     * [ticker], opening [contentIntent] when tapped; and posts it under [statusUri] with [action].
     * Unless [ongoing], this service is done with [uri] (the server answers later, by push), so the
     * next queued intent runs.
     */
    open fun notifyStatus(
        uri: String,
        message: String,
        ticker: String? = null,
        action: FileAction? = null,
        contentIntent: PendingIntent? = null,
        ongoing: Boolean = false,
        autoCancel: Boolean = true,
        onBuilderCreated: (NotificationCompat.Builder.() -> Unit)? = null
    ) {
        // When no content intent is given, tapping the notification fires the cancel intent.
        val builder = createBaseBuilder()
            .setOngoing(ongoing)
            .setAutoCancel(autoCancel)
            .setContentText(message)
            .setStyle(NotificationCompat.BigTextStyle().bigText(message))
            .setContentIntent(contentIntent ?: createCancelIntent())
            .apply {
                // The heading comes from `ticker`; without one, the app name is set as title only
                // when the notification would not already show it.
                if (ticker != null)
                    setHeading(ticker)
                else if (!notificationShowsAppName())
                    setContentTitle(AppInfo.APP_NAME)

                onBuilderCreated?.invoke(this)

                if (!ongoing)
                    // The next action is added only to notifications that are not ongoing.
                    addNextAction(this)
            }

        // The id comes from `notificationIdFor` rather than the local map. `ongoing` is reused as
        // the indeterminate flag, and the progress is fixed at 100.
        statusUri?.let { command ->
            command.storeAndPostStatus(
                PdfImportStatus(
                    command, uri, NotificationService.notificationIdFor(uri), 100, ongoing, false,
                    message + if (ticker != null) "\n$ticker" else "", action
                )
            )
        }

        // Taking the next intent and running it are each guarded by this object's lock. The
        // notification counts as done only when it isn't ongoing and the queue is empty.
        val nextIntent = if (ongoing) null else synchronized(this) { intentQueue.poll() }

        showNotification(uri, builder, done = !ongoing && nextIntent == null)

        if (nextIntent != null) synchronized(this) {
            onHandleIntent(nextIntent)
        }
    }

    companion object {
        /**
         * Posts an indeterminate download status for [url] with the [event] command.
         */
        fun postDownloadProgress(
            url: String,
            name: String,
            requestId: String = url,
            event: String = "cmdFileDownloadProgress",
            longTask: Boolean = false,
            statusHeading: String = "${stringRes(R.string.downloading_file)} ${stringRes(R.string.check_your_notifications_for_requested_download)}" +
                    if (longTask) "\n" + stringRes(R.string.this_may_take_a_while)
                    else ""
        ) {
            // Posts only an event, with no preferences write. Progress is 0, the status is
            // indeterminate and the text is "name\nheading". The id comes from `requestId`, which
            // defaults to the URL.
            Event(
                event,
                PdfImportStatus(
                    event,
                    url,
                    NotificationService.notificationId(requestId),
                    0,
                    true,
                    false,
                    "$name\n$statusHeading"
                )
            ).post(0L)
        }

        /**
         * Same shape as the progress post but under the fixed fail command, with the failure text
         * naming the file.
         */
        fun postDownloadFail(url: String, name: String, requestId: String) {
            Event(
                "cmdFileDownloadFail",
                PdfImportStatus(
                        "cmdFileDownloadFail",
                        url,
                        NotificationService.notificationId(requestId),
                        0,
                        true,
                        false,
                        formatRes(R.string.failed_to_download_s, name)
                )
            ).post(0L)
        }
    }
}
