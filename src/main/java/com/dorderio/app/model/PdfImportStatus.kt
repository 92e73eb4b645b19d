package com.dorderio.app.model

import com.google.gson.annotations.SerializedName

/**
 * The state of a file job the app runs in the background (PDF import, conversion, export or
 * download), as its notification shows it and as the screens that follow the job receive it: the
 * event name ("cmdPdfImportProgress", "cmdFileDownloaded"…), the file, the progress, the text and
 * the action offered to the user. The latest status of a job is stored as JSON in the preferences
 * ("prefsKeyPdfImportStatus", "prefsKeyConvertStatus").
 */
class PdfImportStatus(
    @SerializedName("command") val command: String,
    /** The file the job is about: its URL, or its local path. */
    @SerializedName("item") val item: String,
    @SerializedName("notification_id") val notificationId: Int = 0,
    /** 0–100. */
    @SerializedName("progress") val progress: Int = 0,
    @SerializedName("indeterminate") val isIndeterminate: Boolean = false,
    /** Whether the screens showing the user's files reload them, because the job changed them. */
    @SerializedName("requires_refresh") val requiresRefresh: Boolean = false,
    /** The lines shown: a heading, then details. */
    @SerializedName("text") val text: String? = null,
    @SerializedName("file_action") val fileAction: FileAction? = null,
    /**
     * What the action works on: the id of the imported design, or the JSON list of the downloaded
     * files.
     */
    @SerializedName("data") val data: String? = null,
    /** Where the finished file can be shared from. */
    @SerializedName("share_url") val shareUrl: String? = null
) {
    /**
     * The same status under the names the download notifications use: the event that started it,
     * the request (the file), the notification and progress values, whether it can still be
     * cancelled (the progress is then open) and opened (the file lists change), the text, the
     * action and the JSON list of the downloaded files' paths.
     */
    constructor(
        originalAction: String, subtype: String, requestedState: Int, actualState: Int, canCancel: Boolean,
        canOpen: Boolean, statusText: String?, action: FileAction?, paths: String?
    ) : this(originalAction, subtype, requestedState, actualState, canCancel, canOpen, statusText, action, paths, null)

    /** Set when the user cancelled the job before it finished. */
    @SerializedName("cancelled") var cancelled: Boolean = false

    /** For conversions, the format or action constant the job ran with, so it can be run again. */
    @SerializedName("format") var format: String? = null

    /** The same as [format]: the name of the format or action constant to run again. */
    val type: String? get() = format

    val event: String get() = command

    val url: String get() = item

    val path: String get() = item

    val fileUrl: String get() = item

    val indeterminate: Boolean get() = isIndeterminate

    val action: FileAction? get() = fileAction

    val projectId: String? get() = data

    /** The encoded id of the design the status is about, for imports. */
    val encodedProjectId: String? get() = data

    /** The servers are too busy for this job, and paying users skip the queue. */
    val isBusy: Boolean get() = fileAction == FileAction.UPGRADE_PROCESSING

    val statusMessage: String? get() = text

    /** The message shown when the job failed. */
    val errorMessage: String get() = text.orEmpty()

    override fun toString() = "PdfImportStatus($command, $item, $progress%, $fileAction)"
}
