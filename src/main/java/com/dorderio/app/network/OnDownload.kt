/*
 * Moves a finished project export from its download to where it is going: `execute` runs
 * `executeTransfer` on the background dispatcher, which first unpacks or packs the files, then
 * shares them, then reports the download as done. If that transfer returns no result,
 * `onExecuteFailed` marks it as failed. Sharing copies each file into a per-format cache folder,
 * wraps it in a FileProvider URI and starts a share intent on the main dispatcher. The companion
 * holds helpers shared by all instances: DownloadManager record handling, the notification and
 * status events sent when a download completes, one process-wide Mutex and a cached extension
 * regex.
 */
package com.dorderio.app.network

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.FileProvider
import com.dorderio.app.model.Event
import com.dorderio.app.model.FileAction
import com.dorderio.app.model.PdfImportStatus as FileDownloadParams
import com.dorderio.app.model.ProjectFolder as Folder
import com.dorderio.app.model.PrintOrder
import com.dorderio.app.model.Project
import analytics.Analytics
import com.dorderio.app.utilities.App
import com.dorderio.app.utilities.DesignRedirect as RedirectTarget
import com.dorderio.app.utilities.canShareDirectly
import com.dorderio.app.utilities.createShareIntent
import common.defaultPrefs
import com.dorderio.app.utilities.hasSharingRestrictions as isSharingDisabled
import com.dorderio.app.utilities.openInApp
import com.dorderio.app.utilities.mimeTypeOrOctetStream as toMimeType
import common.cacheDir
import com.dorderio.core.base.gson
import resources.getString as string
import com.dorderio.core.util.ioDispatcher as BackgroundDispatcher
import com.dorderio.core.util.ioDispatcher as DiskDispatcher
import com.dorderio.core.util.mainDispatcher as UiDispatcher
import com.dorderio.core.util.downloadManager
import com.dorderio.core.util.isUrl
import logging.log
import com.dorderio.core.util.prepare
import logging.logException as reportException
import extensions.sanitizeFileName
import com.dorderio.core.util.scope
import com.dorderio.core.util.iToast as toast
import com.dorderio.core.util.withContextOrNull as tryWithContext
import com.dorderio.core.util.useSuspending
import com.dorderio.flyers.R
import resources.appContext
import com.google.android.gms.common.annotation.KeepName
import com.google.gson.reflect.TypeToken
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.concurrent.CancellationException
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex

/**
 * One export request for a project. `zipUnzip` unpacks a downloaded .zip into separate files,
 * filtered by `pages` for multi-page projects. `zip` packs several downloaded files into one
 * archive and shares it as application/zip. Sharing happens when `shareToPackage` or
 * `customIntentAction` is set.
 */
data class OnDownload(
    @field:KeepName val project: Project,
    @field:KeepName val pages: List<Int>? = null,
    @field:KeepName val shareToPackage: String?,
    @field:KeepName val shareToComponent: String?,
    @field:KeepName val format: Format,
    @field:KeepName val quality: String? = null,
    /** Whether the output is shared as a zip archive */
    @field:KeepName val zip: Boolean = false,
    @field:KeepName val zipUnzip: Boolean = false,
    @field:KeepName val printOrder: PrintOrder? = null,
    @field:KeepName val setPassword: String? = null,
    @field:KeepName val secure: Boolean = false,
    @field:KeepName val customIntentAction: String? = null
) {
    /**
     * Hands `paths` to the target app, or for the App.WATTPAD targets opens `url` in that app
     * instead and returns. File copying runs on the caller's dispatcher, and only intent work
     * switches to the main thread.
     */
    suspend fun share(context: Context, url: String, paths: List<String>) {
        if (shareToPackage == App.WATTPAD.packageName || shareToPackage == App.WATTPAD_BETA.packageName) {
            reportException(Exception("Sharing URL to Wattpad after download, shouldn't happen"))
            context.openInApp(if (shareToPackage == App.WATTPAD.packageName) App.WATTPAD else App.WATTPAD_BETA, url)
            return
        }

        // The in-app image path applies only to one unzipped JPG or PNG shared to this same app,
        // and only when `canShareDirectly` allows it.
        if (canShareDirectly && shareToPackage == App.THIS.packageName && !zip && paths.size == 1 && (format == Format.JPG || format == Format.PNG)) {
            withContext(UiDispatcher) {
                context.shareImage(paths, this@OnDownload)
            }
            return
        }

        val shareableUris = ArrayList<Uri>()

        paths.forEach { path ->
            val file = File(path)
            // Each format gets its own cache subfolder: PDFs go to shared_pdfs, any video format
            // to shared_videos, and everything else to shared_images.
            val shareFolder = File(
                cacheDir,
                when {
                    format == Format.PDF -> "shared_pdfs"
                    format.isVideo -> "shared_videos"
                    else -> "shared_images"
                }
            ).apply { mkdirs() }

            // For example, flyer.png copied at 1700000000000 becomes flyer_1700000000000.png, so
            // repeated shares to that target never reuse a name.
            val name = if (shareToPackage == App.GOOGLE_PLUS.packageName) {
                // Unique name per share; the trailing dot is dropped when the file has no extension
                "${file.nameWithoutExtension}_${System.currentTimeMillis()}.${file.extension}".removeSuffix(".")
            } else {
                file.name
            }

            val destFile = File(shareFolder, name)

            // `copyTo` without overwrite throws if the target exists, so an earlier copy with the
            // same name is removed first.
            if (destFile.exists())
                destFile.delete()

            file.copyTo(destFile)

            // getUriForFile throws IllegalArgumentException for a file outside the paths
            // configured for this provider authority.
            val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", destFile)

            // Read access is granted per URI to the named package before the intent is built.
            context.grantUriPermission(shareToPackage, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)

            if (uri != null)
                shareableUris.add(uri)
        }

        withContext(UiDispatcher) {
            // The custom reel action carries only the first URI, so it needs at least one path; an
            // empty list makes `first()` throw.
            val intent: Intent =
                if (customIntentAction == "com.facebook.reels.SHARE_TO_REEL")
                    Intent(customIntentAction)
                        .setDataAndType(shareableUris.first(), format.mimeType)
                        .putExtra("com.facebook.platform.extra.APPLICATION_ID", string(R.string.facebook_app_id))
                        .setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                else
                    createShareIntent(
                        project,
                        shareableUris,
                        shareToPackage,
                        if (zip) "application/zip" else format.mimeType,
                        shareToComponent
                    )

            // The intent is prepared once, and a retry below reuses this same object.
            intent.prepare()

            // A start failure is logged at level 6 and kept as a value, so the fallback can decide
            // what to do next. Cancellation is rethrown so the coroutine still stops.
            val startError = try {
                context.startActivity(intent)
                null
            } catch (t: Throwable) {
                if (t is CancellationException)
                    throw t
                log(6, t)
                t
            }

            if (startError != null) {
                // A retry would change nothing when no component was set, and a custom action is
                // never retried, so in both cases the user just gets the toast.
                if (customIntentAction != null || shareToComponent == null) {
                    context.toast(R.string.you_dont_have_any_apps_capable_of_opening_this_type_of_file)
                } else {
                    // Retry without the explicit component
                    val retryError = try {
                        context.startActivity(intent.setComponent(null))
                        null
                    } catch (t: Throwable) {
                        if (t is CancellationException)
                            throw t
                        log(6, t)
                        t
                    }

                    if (retryError != null)
                        context.toast(R.string.you_dont_have_any_apps_capable_of_opening_this_type_of_file)
                }
            }
        }
    }

    /**
     * Extracts each file entry of the archive at `path` next to the archive and returns the
     * absolute paths of the extracted files. Example: a multi-page project titled "Menu.pdf" with
     * pages [1,2] turns entry "out/2.png" into Menu_2.png and skips out/3.png.
     */
    suspend fun unzip(context: Context, path: String, downloadId: Long?): List<String> {
        val absolutePaths = ArrayList<String>()
        val file = File(path)
        val multiPage = project.isMultiPage
        val pages = pages
        val extensionRegex = Regex(".+?\\.[a-zA-Z]+")
        // The title loses its last extension only when a dot followed by letters appears.
        // "Menu.pdf" becomes "Menu", while "Menu 2" stays as it is.
        val downloadedTitle = if (extensionRegex.containsMatchIn(project.title))
                project.title.substringBeforeLast('.')
            else
                project.title
        val name = downloadedTitle.sanitizeFileName()

        ZipInputStream(FileInputStream(file)).useSuspending { zi ->
            while (true) {
                val ze = zi.nextEntry ?: break
                if (ze.isDirectory)
                    continue
                // Folder prefixes inside the archive are dropped, so all entries land flat in the
                // archive's folder.
                val entryName = ze.name.substringAfterLast('/')
                val extension = entryName.substringAfterLast('.', "")
                val destFile = if (multiPage) {
                    // Only entries whose base name is a number are filtered by `pages`.
                    // Non-numeric names, or a null `pages`, keep every entry.
                    val index = entryName.substringBeforeLast('.').toIntOrNull()
                    if (pages != null && index != null && index !in pages)
                        continue
                    File(file.parent, "${name}_$entryName")
                } else
                    File(file.parent, if (extension.isEmpty()) name else "$name.$extension")

                // ZipInputStream reads only up to the end of the current entry, so each copy
                // writes exactly one entry's bytes.
                destFile.outputStream().use { zi.copyTo(it) }
                absolutePaths += destFile.absolutePath
            }
        }

        // The archive and its DownloadManager record are removed only when something was extracted
        // and sharing is not restricted. Otherwise the original download stays.
        if (absolutePaths.isNotEmpty() && !isSharingDisabled) {
            if (downloadId != null)
                removeDownload(context, downloadId)
            file.delete()
        }

        return absolutePaths
    }

    /**
     * Packs `paths` into one archive named after the project title and returns the archive's file
     * path. It returns an empty string when the content resolver gives no output stream, and
     * `executeTransfer` drops that value.
     */
    suspend fun zip(context: Context, paths: List<String>): String {
        val downloadedTitle = if (getExtensionRegex().containsMatchIn(project.title))
                project.title.substringBeforeLast('.')
            else
                project.title
        val name = downloadedTitle.sanitizeFileName()
        val (dest, uri) = format.createOutput(context, name, forPersonalDownload = true)
        // A null URI means the archive is written straight to `dest`. Otherwise it goes through
        // the content resolver, though `dest.path` is still what gets returned.
        val out = if (uri == null)
                ZipOutputStream(FileOutputStream(dest))
            else
                ZipOutputStream(
                    context.contentResolver?.openOutputStream(uri)
                        ?: return ""
                )

        out.useSuspending { zo ->
            paths.forEach { path ->
                val source = File(path)
                // Skipping `dest` keeps the archive from trying to contain itself when it sits
                // among the inputs.
                if (source == dest)
                    return@forEach
                // Entries use bare file names, and ZipOutputStream throws ZipException on a second
                // entry with the same name, so the inputs need distinct names.
                zo.putNextEntry(ZipEntry(source.name))
                source.inputStream().use { it.copyTo(zo) }
                zo.closeEntry()
            }
        }

        // Only a plain download, with no target package, is listed in DownloadManager, labelled
        // with the format name and the zip MIME type.
        if (shareToPackage == null) {
            val downloadDescription = string(R.string.export_as_s, format.name)
            val mimeType = "application/zip"
            addCompletedDownloadFromContext(context, dest, description = downloadDescription, mimeType = mimeType)
        }

        return dest.path
    }

    /**
     * Runs the transfer off the main thread. A null result from `tryWithContext` is the only case
     * that leads to `onExecuteFailed`, since `executeTransfer` itself always returns true.
     */
    suspend fun execute(context: Context, path: String, url: String, requestId: String, userPrefs: SharedPreferences = defaultPrefs, paths: List<String>? = null, downloadId: Long? = null) {
        val transferred = tryWithContext(BackgroundDispatcher) {
            executeTransfer(paths, context, path, downloadId, userPrefs, url, requestId)
        }

        if (transferred != null)
            return

        // The transfer did not complete
        withContext(BackgroundDispatcher) {
            onExecuteFailed(userPrefs, requestId, context)
        }
    }

    /**
     * Hands the downloaded file at [path] (its DownloadManager record [downloadId]) on: an archive
     * of pages that are wanted one by one is unpacked, pages downloaded one by one ([paths]) that
     * are wanted as one archive are packed, then the files go to the app they were shared to, and
     * the download shows as done. True once handed on.
     */
    @Suppress("UNUSED_PARAMETER")
    private suspend fun executeTransfer(
        paths: List<String>?,
        context: Context,
        path: String,
        downloadId: Long?,
        userPrefs: SharedPreferences,
        url: String,
        requestId: String
    ): Boolean {
        // Branch order matters: an archive download with `zipUnzip` is unpacked first. Otherwise,
        // with `zip` and two or more paths, the paths become one archive. Otherwise the given
        // paths are used, or just `path`. A single path is never zipped.
        val processedPaths = when {
            zipUnzip && path.endsWith(".zip", ignoreCase = true) -> unzip(context, path, downloadId)
            zip && paths != null && paths.size > 1 -> listOf(zip(context, paths))
            else -> paths ?: listOf(path)
        }.filter { it.isNotEmpty() }

        // The same flag decides whether `share` runs and whether the completion status later says
        // it is still processing.
        val sharing = shareToPackage != null || customIntentAction != null
        if (sharing)
            share(context, url, processedPaths)

        withContext(UiDispatcher) {
            context.showDownloadedFromExecute(downloadId, url, path, processedPaths, requestId, sharing, this@OnDownload, null)
        }
        return true
    }

    /** The download of [requestId] could not be handed on: its status turns to failed. */
    @Suppress("UNUSED_PARAMETER")
    private fun onExecuteFailed(userPrefs: SharedPreferences, requestId: String, context: Context) {
        FileNotificationService.postDownloadFail(requestId, project.title, requestId)
    }

    companion object {
        /**
         * The download [downloadId] is done: its progress notification (the one DownloadReceiver
         * keeps under the download's id) makes way for the downloaded status.
         */
        private fun showDownloadedBlock(downloadId: Long) {
            // The notification id comes from the download id as a string, matching how the
            // progress notification was keyed.
            NotificationManagerCompat.from(appContext).cancel(NotificationService.notificationIdFor(downloadId.toString()))
        }

        /**
         * One lock for the whole process, handed to every caller of `getMutex`.
         */
        private val mutex = Mutex()

        fun getMutex() = mutex

        /** Matches a name followed by a file extension */
        private val extensionRegex = lazy { ".+?\\.[a-zA-Z]+".toRegex() }

        fun getExtensionRegex() = extensionRegex.value

        /**
         * Registers an existing file as a completed DownloadManager entry. The media scanner and
         * the completion notification are both enabled. The result is the new entry's id, or null
         * when `tryWithContext` gives no value.
         */
        suspend fun addCompletedDownload(
            downloadManager: DownloadManager,
            file: File,
            title: String = file.name,
            description: String = string(R.string.s_download, string(R.string.app_name_full)),
            mimeType: String = file.extension.toMimeType()
        ): Long? {
            return tryWithContext(DiskDispatcher) {
                downloadManager.addCompletedDownload(
                    title,
                    description,
                    true,
                    mimeType,
                    file.path,
                    file.length(),
                    true
                )
            }
        }

        suspend fun addCompletedDownloadFromContext(
            context: Context,
            file: File,
            title: String = file.name,
            description: String = string(R.string.s_download, string(R.string.app_name_full)),
            mimeType: String = file.extension.toMimeType()
        ): Long? {
            return addCompletedDownload(context.downloadManager, file, title, description, mimeType)
        }

        /**
         * Yields how many DownloadManager entries were removed for `downloadId`, run on the disk
         * dispatcher.
         */
        suspend fun removeDownload(context: Context, downloadId: Long): Int? {
            return tryWithContext(DiskDispatcher) {
                context.downloadManager.remove(downloadId)
            }
        }

        /**
         * Reports a finished download. Exactly one of three events is sent, chosen in order: a
         * print order, an opened project folder, or a generic file-downloaded status.
         */
        fun showDownloaded(
            context: Context,
            downloadId: Long?,
            url: String,
            path: String,
            paths: List<String> = listOf(path),
            name: String? = null,
            requestId: String? = null,
            sharing: Boolean = false,
            printOrder: PrintOrder? = null,
            project: Project? = null,
            pages: List<Int>? = null,
            projectFolder: Folder? = null
        ) {
            Analytics.logEvent("Downloaded file")

            // An id of 0 is treated the same as no id, so no notification is cancelled for it.
            if (downloadId != null && downloadId != 0L) {
                context.scope(true) {
                    showDownloadedBlock(downloadId)
                }
            }

            // Identifiers that look like a URL, a file: URI or a path fall back to `url`. For
            // example, "file:/a.pdf" is replaced, while "req42" is kept.
            val requestId = if (requestId == null || requestId.isUrl || requestId.startsWith("file:") || requestId.contains('/')) url else requestId

            when {
                printOrder != null ->
                    Event(
                        "cmdPrintPdfDownloaded",
                        url,
                        extra = path,
                        item = printOrder
                    ).send()
                projectFolder != null -> {
                    // The folder is addressed as "id:name", for example 42:Menus.
                    RedirectTarget.OPEN_FOLDER.open(context, "${projectFolder.id}:${projectFolder.name}")

                    Event("cmdFileDownloaded", requestId).send()
                }
                else -> {
                    // The status line is the processing text when sharing. Otherwise it is the
                    // finished text for a local file with no download id, or the download-complete
                    // text. The shown name, or the file name of `path`, follows on the next line.
                    val statusText = (if (sharing) string(R.string.processing) else
                        (if (downloadId == null && !url.isUrl) string(R.string.finished) else string(R.string.download_complete))) + "\n" + (name ?: File(path).name)

                    Event(
                        "cmdFileDownloaded",
                        number = 0,
                        item = FileDownloadParams(
                            originalAction = "cmdFileDownloaded",
                            subtype = requestId,
                            requestedState = 0,
                            actualState = 100,
                            canCancel = false,
                            canOpen = !sharing,
                            statusText = statusText,
                            action = if (sharing) null else FileAction.OPEN,
                            paths = gson.toJson(
                                paths,
                                object : TypeToken<List<String>>() {}.type
                            )
                        ),
                        secondaryItem = null
                    ).send()
                }
            }
        }
    }
}
