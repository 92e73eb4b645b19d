package com.dorderio.app.network

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.ParcelFileDescriptor
import com.dorderio.app.model.CachedAccount
import com.dorderio.app.model.Project
import com.dorderio.app.model.ShareInfo
import com.dorderio.app.utilities.ExportFormat
import com.dorderio.app.utilities.getPrefs
import com.dorderio.app.utilities.userPrefs
import com.dorderio.core.util.scope
import com.dorderio.core.util.serialized
import com.dorderio.core.util.startServiceCompat
import crypto.encrypt
import common.cacheDir
import common.put
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import logging.Logger2
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/*
 * What the services read of their bases, of their share records and of each other under the names
 * they use, and the fetching of a PDF that is known only by its URL.
 */

/** The event command of this service's failures; see [FileNotificationService.cancelUri]. */
val FileNotificationService.failEvent: String?
    get() = cancelUri

/** The event command of this service's progress; see [FileNotificationService.statusPrefix]. */
val FileNotificationService.progressEvent: String?
    get() = statusPrefix

/** The preferences key of this service's latest status; see [FileNotificationService.uploadingPrefix]. */
val FileNotificationService.statusKey: String?
    get() = uploadingPrefix

/** The app the exported file goes to; see [ShareInfo.packageName]. */
val ShareInfo.shareToPackage: String?
    get() = packageName

/** Whether the exported file comes zipped, to be shared when downloaded; see [ShareInfo.isZip]. */
val ShareInfo.isShareAfterDownload: Boolean
    get() = isZip

/** The intent that exports [url] in [format]; see [PdfExportService.Companion.createIntent]. */
fun PdfExportService.Companion.exportIntent(
    context: Context, project: Project, url: String, name: String, format: ExportFormat, pages: IntArray,
    downloadRequestId: String = format.getUrl(url), splitWhenDone: Boolean = false
): Intent = createIntent(context, project, url, name, format, pages, downloadRequestId, splitWhenDone)

/** The intent that exports [url] in [format]; see [PdfExportService.Companion.createIntent]. */
fun PdfExportService.Companion.intent(context: Context, project: Project, url: String, name: String, format: ExportFormat, pages: IntArray): Intent =
    createIntent(context, project, url, name, format, pages)

/**
 * The intent that exports [url] in [format] (a format must be given); [slowExportCountdown] marks
 * the export that goes on with a split once it is done, and so takes longer.
 */
fun PdfExportService.Companion.createIntent(
    context: Context, project: Project, url: String, name: String, format: ExportFormat?, pages: IntArray, slowExportCountdown: Boolean
): Intent = createIntent(context, project, url, name, requireNotNull(format) { "No export format" }, pages, splitWhenDone = slowExportCountdown)

/** Uploads [file] (see [FileUploadService.upload]) and hands [onSuccess] its URL. */
fun FileUploadService.uploadFile(
    intent: Intent,
    file: java.io.File?,
    path: String = file?.path ?: "",
    prefs: SharedPreferences = getPrefs(),
    name: String = file?.name ?: "",
    mimeType: String? = null,
    folder: String = "files",
    onSuccess: (url: String) -> Unit
) = upload(intent, file, path, prefs, name, mimeType, folder, onSuccess = onSuccess)

/**
 * Brings the PDF of the raw PDF [project] onto the device when it is there only at its URL
 * (into the cache, under the name it was uploaded with) and hands [callback] the project with its
 * local path and a page for each of its pages ([Project.loadPdf]), or null when the file can't be
 * fetched or read.
 */
@Suppress("UnusedReceiverParameter")
fun Logger2.fetchProject(context: Context, project: Project, callback: (Project?) -> Unit) {
    val url = project.fileUrl

    if (File(project.path).exists() || !url.startsWith("http"))
        return callback(project.takeIf { File(it.path).exists() })

    context.scope(true) {
        val file = withContext(Dispatchers.IO) {
            try {
                val connection = URL(url).openConnection() as HttpURLConnection
                try {
                    if (connection.responseCode != 200)
                        return@withContext null
                    val folder = File(cacheDir, "pdfs").apply { mkdirs() }
                    val target = File(folder, project.title.ifEmpty { url.substringAfterLast('/') }.replace('/', '-').let { if (it.endsWith(".pdf", true)) it else "$it.pdf" })
                    connection.inputStream.use { input -> target.outputStream().use { input.copyTo(it) } }
                    target
                } finally {
                    connection.disconnect()
                }
            } catch (t: Throwable) {
                Logger2.w(t)
                null
            }
        }

        if (file == null)
            callback(null)
        else {
            userPrefs.edit()
                .putString("prefsKeyPdfFilePathForUrl_$url", file.path)
                .putString("prefsKeyUrlForPath_${file.path}", url)
                .commit()
            Project.create(url, project.title, file.path).loadPdf(context, callback)
        }
    }
}

/**
 * Finds the format of the raw PDF [project]: its first page's size, kept for its file
 * ("prefsKeyPdfFormatForPath_"), after fetching the file when it is only at its URL (see
 * [fetchProject]). [callback] gets the project with that format, or null when the PDF can't be
 * read.
 */
fun Logger2.findProject(context: Context, project: Project, callback: (Project?) -> Unit) {
    if (project.hasFormat)
        return callback(project)

    fetchProject(context, project) { fetched ->
        val format = fetched?.let { pdfPageFormat(File(it.path), it.password) }

        if (fetched == null || format == null)
            callback(null)
        else {
            userPrefs.put("prefsKeyPdfFormatForPath_${fetched.path}", format.serialized())
            callback(Project.create(fetched.fileUrl, fetched.title, fetched.path))
        }
    }
}

/**
 * The size of the first page of the PDF [file] (opened with its [password], see [pdfRenderer]) as
 * a custom format in millimetres, or null when it can't be read.
 */
private fun pdfPageFormat(file: File, password: String): CachedAccount? = try {
    ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY).use { descriptor ->
        pdfRenderer(descriptor, password).use { renderer ->
            renderer.openPage(0).use { page ->
                // PDF sizes are in points, 72 to the inch
                CachedAccount().apply {
                    width = Math.round(page.width * 25.4f / 72f * 10f) / 10f
                    height = Math.round(page.height * 25.4f / 72f * 10f) / 10f
                    unit = "mm"
                    isCustom = true
                }
            }
        }
    }
} catch (t: Throwable) {
    Logger2.w(t)
    null
}

/**
 * Uploads the PDF [file] again, as its earlier upload can no longer be read (see
 * [FileUploadService]), with [password] kept for its path; the time is kept under its old URL,
 * which limits how often that happens.
 */
@Suppress("UnusedReceiverParameter")
fun Logger2.reupload(context: Context, file: File, password: String) {
    val prefs = userPrefs
    val oldUrl = prefs.getString("prefsKeyUrlForPath_${file.path}", null)

    prefs.edit().apply {
        if (password.isNotEmpty())
            putString("prefsKeyPdfPasswordForPath_${file.path}", password.encrypt())
        if (oldUrl != null)
            putLong("prefsKeyLastReuploadForUrl_$oldUrl", System.currentTimeMillis())
        // Without the stored URL, the upload service uploads the file again rather than reusing it
        remove("prefsKeyUrlForPath_${file.path}")
    }.commit()

    context.startServiceCompat(Intent(context, FileUploadService::class.java).putExtra("item", file.path))
}

/** The HTTP status of the answer; see [api.ApiResponse.statusCode]. */
val api.ApiResponse<*>.responseCode: Int
    get() = statusCode

/**
 * Whether the file made of this design holds all of its pages, of which the wanted ones are
 * picked when it is unzipped: the case of a PDF's pages turned into pictures (a design's export
 * holds only the pages asked for).
 */
val Project.hasPageSelection: Boolean
    get() = isRawPdf

/** Sets the URL that this raw PDF is stored and looked up under (see [Project.fileUrl]). */
fun Project.updateFileUrl(url: String) {
    encodedId = url
}

/** Ends the work on [uri] without a result, the next queued intent running when [processNext]; see [NotificationService.hideNotification]. */
fun NotificationService.finish(uri: String, processNext: Boolean) = hideNotification(uri, processNext)

/** The print order of the export this download belongs to; see [OnDownload.printOrder]. */
val OnDownload.printOrderRef: com.dorderio.app.model.PrintOrder?
    get() = printOrder

/** The exported pages of this download; see [OnDownload.pages]. */
val OnDownload.pagesRef: List<Int>?
    get() = pages
