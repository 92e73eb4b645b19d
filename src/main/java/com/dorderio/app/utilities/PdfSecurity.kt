package com.dorderio.app.utilities

import android.content.Context
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import analytics.Analytics
import com.dorderio.app.model.Project
import com.dorderio.app.model.SecurityAction
import com.dorderio.app.network.FirestarterK
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.util.iToast as toast
import com.dorderio.flyers.R
import config.ConfigLoader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import logging.logException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import org.json.JSONObject
import java.io.File
import java.io.IOException
import kotlin.coroutines.resume

/*
 * The PDF security tools: the PDF the user picks is copied into the app as a raw PDF project
 * ([importPdf]), then the PDF worker puts a password on it or takes it off ([securePdf]). The PDFs
 * picked for a job on several files are copied and uploaded ([uploadPickedPdf]).
 */

/**
 * Copies the PDF at [uri] (picked by the user) into the app's files and hands it to [onImported]
 * as a raw PDF project. [protect] tells that the PDF is about to get a password: one that already
 * has one is refused with a message. [from] is the screen and [via] the tool, for analytics.
 */
fun ToolbarActivity.importPdf(uri: Uri, from: String, via: String, protect: Boolean, onImported: (Project) -> Unit) {
    Analytics.track("Import PDF", mapOf("from" to from, "via" to via))
    showProgress(R.string.loading)

    doAsync {
        val file = try {
            copyPickedPdf(uri)
        } catch (e: Throwable) {
            logException(e)
            null
        }
        val locked = file != null && isPasswordProtected(file)

        uiThread { activity ->
            if (activity.isFinishing || activity.isDestroyed)
                return@uiThread
            activity.hideProgress()
            when {
                file == null -> activity.showErrorToast()
                protect && locked -> activity.toast(R.string.pdf_is_protected_by_a_password)
                else -> onImported(Project.fromPath(file.path))
            }
        }
    }
}

/**
 * Copies the PDF at [uri] (picked by the user, see [copyPickedPdf]) and uploads it; gives it as a
 * raw PDF project of its URL, or null when it can't be read or uploaded.
 */
suspend fun Context.uploadPickedPdf(uri: Uri): Project? {
    val file = withContext(Dispatchers.IO) { runCatching { copyPickedPdf(uri) }.onFailure { logException(it) }.getOrNull() } ?: return null
    return suspendCancellableCoroutine { continuation ->
        uploadFileToS3(file, "files") { state, url, _, _ ->
            continuation.resume(Project.create(url, file.name, file.path).takeIf { state == FileUpload.COMPLETED })
        }
    }
}

/** Copies the content at [uri] to a file of its own under the app's files ("pdfs"), named as the picked file */
private fun Context.copyPickedPdf(uri: Uri): File {
    val name = (contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
        if (cursor.moveToFirst()) cursor.getString(0) else null
    } ?: uri.lastPathSegment ?: "document.pdf").substringAfterLast('/')
    val folder = File(filesDir, "pdfs/${System.currentTimeMillis()}").apply { mkdirs() }
    val target = File(folder, if (name.endsWith(".pdf", ignoreCase = true)) name else "$name.pdf")

    val input = contentResolver.openInputStream(uri) ?: throw IOException("Can't read $uri")
    input.use { source -> target.outputStream().use { source.copyTo(it) } }
    return target
}

/** Whether the PDF [file] opens only with a password (the platform's renderer refuses it then) */
private fun isPasswordProtected(file: File): Boolean = try {
    ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY).use { PdfRenderer(it).close() }
    false
} catch (e: SecurityException) {
    true
} catch (e: Throwable) {
    false
}

/** The PDF worker's endpoint for the security [action]. */
val SecurityAction.endpoint: String
    get() = if (this == SecurityAction.UNLOCK_PDF) "unlockpdf" else "protectpdf"

/**
 * Sends the raw PDF [project] to the PDF worker, which puts [password] on it ([SecurityAction.PROTECT_PDF])
 * or takes it off ([SecurityAction.UNLOCK_PDF]); [onDone] gets the address of the resulting PDF, or
 * null when the worker refused (a wrong password) or could not be reached.
 */
fun ToolbarActivity.securePdf(action: SecurityAction, project: Project, password: String, onDone: (String?) -> Unit) {
    val file = File(project.path)
    val body = MultipartBody.Builder()
        .setType(MultipartBody.FORM)
        .addFormDataPart("token", com.dorderio.app.utilities.getUserToken())
        .addFormDataPart("hash", com.dorderio.app.utilities.getUserHash())
        .addFormDataPart("user_id", com.dorderio.app.utilities.getUserId())
        .addFormDataPart("environment", ConfigLoader.environment)
        .addFormDataPart("user_type", if (hasPdfOrPremiumAccess) "premium" else "free")
        .addFormDataPart("push", "n")
        .addFormDataPart("password", password)
        .addFormDataPart("pdf_file", file.name, file.asRequestBody("application/pdf".toMediaType()))
        .build()

    Analytics.track("PDF security", mapOf("action" to action.name.lowercase()))

    FirestarterK<Any>(this, action.endpoint, body, ConfigLoader.pdfServiceUrl, true, callback = { result ->
        val url = (result.result as? JSONObject)?.optString("url")?.takeIf { it.isNotEmpty() }
        onDone(url?.fixHttps())
    })
}
