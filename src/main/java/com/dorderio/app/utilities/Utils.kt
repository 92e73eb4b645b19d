@file:JvmName("UtilsKt")
@file:JvmMultifileClass

package com.dorderio.app.utilities

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import com.dorderio.app.activity.CreditPacksActivity
import com.dorderio.app.activity.main.DesignEditorActivity
import com.dorderio.app.model.Event
import com.dorderio.app.model.FileAction
import com.dorderio.app.model.PdfImportStatus
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.util.iToast
import com.dorderio.flyers.R
import com.google.android.material.snackbar.Snackbar
import com.google.gson.reflect.TypeToken
import com.dorderio.core.base.gson
import logging.logException
import java.io.File

// What every screen does with the events it doesn't handle itself.

/**
 * The part of a screen's event handling that all screens share: the news of the user's file jobs
 * (downloads, PDF imports and conversions, video assembly), which arrive with their
 * [PdfImportStatus] as the event's object. A finished job is announced in a snackbar with the
 * action the job offers: open the file, edit the imported design, contact support about a
 * failure, upgrade or buy credits to go on. Jobs still running show their progress in their
 * notification, so their events are left alone, as are events without a status.
 */
fun Activity.handleEvent(event: Event) {
    val status = event.data as? PdfImportStatus ?: return
    val text = status.text
    if (status.progress < 100 || text.isNullOrEmpty() || isFinishing)
        return

    val screen = this as? ToolbarActivity
    val (actionText, action) = when (status.action) {
        FileAction.OPEN -> downloadedFiles(status).firstOrNull()?.let { file -> R.string.open to { viewFile(file) } }
        FileAction.EDIT -> status.data?.takeIf { it.isNotEmpty() }?.let { projectId -> R.string.edit to { openDesign(projectId) } }
        FileAction.CONTACT -> R.string.contact_us to { FileEventHandler(this, event).contactSupport() }
        FileAction.UPGRADE, FileAction.UPGRADE_PROCESSING -> R.string.upgrade to { goPro(this, status.command) }
        FileAction.BUY_CREDITS -> R.string.buy_credits to {
            startActivity(Intent(this, CreditPacksActivity::class.java).putExtra("argReason", status.command))
        }
        else -> null
    } ?: (null to null)

    if (screen != null)
        screen.showSnackbar(
            text,
            if (actionText != null) Snackbar.LENGTH_INDEFINITE else Snackbar.LENGTH_LONG,
            null,
            actionText?.let { getString(it) },
            action
        )
    else
        iToast(text)
}

/** The files a finished download wrote: its status's data, the JSON list of their paths. */
private fun downloadedFiles(status: PdfImportStatus): List<File> {
    val paths = try {
        status.data?.let { gson.fromJson<List<String>>(it, object : TypeToken<List<String>>() {}.type) }
    } catch (e: Exception) {
        logException(e)
        null
    } ?: listOf(status.path)
    return paths.map(::File).filter { it.exists() }
}

/** Opens the design [projectId] in the editor. */
private fun Activity.openDesign(projectId: String) {
    startActivity(Intent(this, DesignEditorActivity::class.java).putExtra("argProjectId", projectId))
}

/**
 * A failed file job whose news offers to contact support ([handleEvent]): the screen ([activity])
 * that showed it and the job's [event].
 */
class FileEventHandler(val activity: Activity, failure: Event) {
    /** The failed job as the support ticket names it: by its command ("cmdFileDownloadFail" …). */
    class FailedJob(val name: String)

    val event = FailedJob((failure.data as? PdfImportStatus)?.command ?: failure.command)

    /** Opens the feedback form, with the reason of the failure ([FileEventReason]) in the ticket. */
    fun contactSupport() {
        activity.showFeedbackForm(append = FileEventReason(this))
    }
}

/**
 * Opens [file] in an app that can show it (its type read from its extension); with [useChooser],
 * the user picks the app each time. A file no app can open is announced in a toast.
 */
fun Context.viewFile(file: File, useChooser: Boolean = false) {
    val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
    val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension.lowercase()) ?: "*/*"
    val view = Intent(Intent.ACTION_VIEW)
        .setDataAndType(uri, mimeType)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    val intent = if (useChooser) Intent.createChooser(view, null) else view
    if (this !is Activity)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    try {
        startActivity(intent)
    } catch (e: ActivityNotFoundException) {
        logException(e)
        iToast(getString(R.string.failed_to_process_s, file.name))
    }
}
