package com.dorderio.app.utilities

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.util.showProgressDialog
import com.dorderio.flyers.R
import logging.logError
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import java.io.File

// Uploading a font file of the user's own: pick the file, check that it is a font, confirm the
// rights to use it, and upload it (FileUploadService posts "cmdFileUploaded" with the file's name
// and address, and the extras given here, when it is done).

/** The folder of the cache where picked font files are copied before they are uploaded. */
private const val FONT_UPLOAD_FOLDER = "font_uploads"

/** Lets the user pick a font file; the result comes to this activity with request code 9003. */
fun Activity.requestTtfFile() {
    startActivityForResult(fontFileIntent(), 9003)
}

/**
 * Takes the font file the user picked ([data] of the result of [pickFontFile]): copies it to the
 * cache, checks that it is a font and uploads it once the user confirms the rights to it. [extras]
 * travel with the upload and come back with its "cmdFileUploaded" event.
 */
fun handleFontFileResult(activity: Activity, data: Intent?, extras: Bundle?) {
    val uri = data?.data

    if (uri == null) {
        Toast.makeText(activity, R.string.please_select_a_ttf_file, Toast.LENGTH_LONG).show()
        return
    }

    TtfHandler(extras).import(activity, uri)
}

/** Takes the font file of the result [data] of picking it; see [handleFontFileResult]. */
@JvmName("handleFontFileResultOf")
fun Activity.handleFontFileResult(data: Intent?, extras: Bundle?) = handleFontFileResult(this, data, extras)

/**
 * Imports a picked font file for upload. [extras] travel with the upload.
 */
class TtfHandler(val extras: Bundle?) {

    /**
     * Copies the file at [uri] to the cache and checks it off the main thread (see
     * [TtfImportCallback]), showing progress meanwhile.
     */
    fun import(activity: Activity, uri: Uri) {
        val name = displayName(activity, uri)
        val extension = name.substringAfterLast('.', "").lowercase()

        (activity as? ToolbarActivity)?.let { toolbarActivity ->
            toolbarActivity.currentDialog = toolbarActivity.showProgressDialog(R.string.processing)

            toolbarActivity.doAsync {
                val file = try {
                    copyToCache(toolbarActivity, uri, name)
                } catch (t: Throwable) {
                    logError(t)
                    null
                }

                if (file != null)
                    TtfImportCallback(this@TtfHandler, file, extension)(this)
                else
                    uiThread { activity ->
                        activity.dismissDialog()
                        Toast.makeText(activity, R.string.please_select_a_ttf_file, Toast.LENGTH_LONG).show()
                    }
            }
        }
    }

    /** The name the document provider gives the file, else the last part of its address. */
    private fun displayName(activity: Activity, uri: Uri): String =
        try {
            activity.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) cursor.getString(0) else null
            }
        } catch (t: Throwable) {
            logError(t)
            null
        }?.takeIf { it.isNotBlank() } ?: uri.lastPathSegment?.substringAfterLast('/')?.takeIf { it.isNotBlank() } ?: "font.ttf"

    /** Copies the file at [uri] into the cache under its own name ([name]). */
    private fun copyToCache(activity: Activity, uri: Uri, name: String): File {
        val folder = File(activity.cacheDir, FONT_UPLOAD_FOLDER).apply { mkdirs() }
        val file = File(folder, name.replace('/', '_'))

        activity.contentResolver.openInputStream(uri).use { input ->
            input ?: throw IllegalArgumentException("Cannot read $uri")
            file.outputStream().use { input.copyTo(it) }
        }

        return file
    }
}

/** The font file waiting for the user to confirm the rights to it, and where it is uploaded from. */
class FontRightsDialogContext(val activity: Activity, val file: File, val extras: Bundle?)

/**
 * Asks the user to confirm having the rights to use the font [file], and uploads it when they do
 * (see [AskForRightsAndUpload]). [extras] travel with the upload.
 */
fun Activity.askForFontRightsAndUpload(file: File, extras: Bundle?) {
    val context = FontRightsDialogContext(this, file, extras)

    AlertDialog.Builder(this)
        .setTitle(R.string.attention)
        .setMessage(R.string.you_must_have_the_rights_to_use_these_fonts)
        .setPositiveButton(R.string.yes) { _, _ -> AskForRightsAndUpload(context.activity, context.file, context.extras)() }
        .setNegativeButton(R.string.no) { dialog, _ -> FontRightsDialogTerms(context)(dialog) }
        .setOnCancelListener { FontRightsDialogCancel(it) }
        .show()
}
