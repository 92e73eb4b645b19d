/*
 * Reacts to download-completion broadcasts by looking up the download's row and branching on its
 * status. A successful download goes one of three ways: it is added to the stored PDF list, it is
 * shared (after optional unzipping), or it is just reported. A failed download is either retried
 * with a rewritten URL or shown as a failure notification. Per-download state lives in shared
 * preferences, keyed by download id or URL, and is read and removed here. Progress and failure
 * notifications for one download share the id from
 * NotificationService.notificationIdFor(downloadId), so each new one replaces or cancels the
 * previous one.
 */
package com.dorderio.app.network

import android.app.DownloadManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.database.Cursor
import androidx.core.app.NotificationCompat
import androidx.core.content.FileProvider
import com.dorderio.app.RedirectActivity
import com.dorderio.app.model.Event
import com.dorderio.app.model.FileAction
import com.dorderio.app.utilities.App
import com.dorderio.app.utilities.RedirectTarget
import com.dorderio.app.utilities.createShareIntent
import com.dorderio.app.utilities.hasFlyrAccess
import com.dorderio.app.utilities.isDorderioApp
import com.dorderio.app.utilities.openInApp as openAppWithFile
import com.dorderio.app.utilities.toastRequestProcessingError as showRequestProcessingError
import com.dorderio.app.utilities.userPrefs
import com.dorderio.core.util.addAction
import com.dorderio.core.util.deserialize
import com.dorderio.core.util.ensureNotificationChannel
import com.dorderio.core.util.getNotificationServicePendingIntent
import com.dorderio.core.util.getPendingIntentFlags
import com.dorderio.core.util.lowerCaseLocaleIndependent
import com.dorderio.core.util.nameLowerCase
import com.dorderio.core.util.setHeading
import com.dorderio.core.util.serialized as toJsonTyped
import com.dorderio.flyers.R
import com.google.gson.reflect.TypeToken
import resources.accentColor
import common.editor
import resources.getString as formattedString
import common.getInt
import common.defaultPrefs as getPrefs
import common.getString
import common.getObject as getStringList
import resources.notificationShowsAppName as hasAppNameOverride
import resources.getString as localizedString
import common.putObject
import common.putObject as putStringList
import common.remove as removeKey
import common.cacheDir as tempDir
import com.dorderio.app.model.PdfImportStatus
import com.dorderio.app.model.PrintOrder
import config.AppInfo
import logging.Logger2 as Logger
import com.dorderio.core.util.downloadManager
import org.jetbrains.anko.notificationManager
import com.dorderio.app.model.ShareInfo
import com.dorderio.app.utilities.isOnline
import android.net.Uri.parse as parseUri
import java.io.File
import java.io.FileInputStream
import java.util.zip.ZipInputStream

class DownloadReceiver : BroadcastReceiver() {
    /**
     * Builds the failure notification with a retry action and an optional report action, then
     * posts a fail event. The skipReportingPi intent, when given, becomes both the tap action and
     * a "contact" action.
     */
    private fun notifyDownloadFailed(
        downloadId: Long,
        onlineUrl: String,
        localPath: String,
        exceptionMessage: String,
        context: Context,
        prefs: SharedPreferences = userPrefs,
        skipReportingPi: PendingIntent? = null
    ) {
        // Uses the same id as showDownloadResult and the retry notification in onReceive, so this
        // notification replaces whatever was shown for this download.
        val _id = NotificationService.notificationIdFor(downloadId.toString())
        val nm = context.notificationManager

        // The channel must exist before the builder's notification is posted on the "2.info"
        // channel.
        context.ensureNotificationChannel("2.info", localizedString(R.string.system))

        val n = NotificationCompat.Builder(context, "2.info")
            .setSmallIcon(android.R.drawable.stat_sys_warning)
            .setColor(context.accentColor)
            .setAutoCancel(true)
            .setOngoing(false)
            .setContentText(formattedString(R.string.failed_to_download_s, localPath))
            .setContentIntent(skipReportingPi)

        // The heading depends on state: offline shows the connection hint, online shows the
        // support app name as title unless notificationShowsAppName is set, otherwise there is no
        // title.
        if (!context.isOnline)
            n.setHeading(localizedString(R.string.please_check_your_connection))
        else if (!hasAppNameOverride)
            n.setContentTitle(AppInfo.supportTargetAppName)

        // The retry action hands the download id, URL and local path to DownloadMonitorService
        // through the "extra_download_id", "item" and "text" extras.
        n.addAction(
            R.drawable.ic_refresh_24dp,
            R.string.retry, context.getNotificationServicePendingIntent(_id, Intent(context, DownloadMonitorService::class.java)
                .putExtra("extra_download_id", downloadId)
                .putExtra("item", onlineUrl)
                .putExtra("text", localPath),
                false
            )
        )

        // A null intent means reporting is skipped, and then no contact action is added.
        if (skipReportingPi != null) {
            n.setContentIntent(skipReportingPi)
            n.addAction(
                R.drawable.ic_help_dark_24dp,
                formattedString(R.string.contact_s, AppInfo.supportContact),
                skipReportingPi
            )
        }

        nm.notify(_id, n.build())

        // Share data is found in two steps: the per-download key holds a suffix, and
        // "prefsKeyShareAfterDownload_" plus that suffix holds the ShareInfo JSON. The keys are
        // only read here, not removed.
        val data = if (prefs.contains("prefsKeyShareAfterDownload_$downloadId")) {
            val key = "prefsKeyShareAfterDownload_" + prefs.getString("prefsKeyShareAfterDownload_$downloadId")
            var i: ShareInfo? = null

            try {
                // A stored "{}" is treated as no share data; a JSON parse failure is logged and
                // also yields null.
                prefs.getString(key, null)?.takeUnless { it == "{}" }?.let {
                    i = it.deserialize(object : TypeToken<ShareInfo>() {})
                }
            } catch (e: Throwable) {
                Logger.log(6, e)
            }

            i
        } else
            null

        // The event name distinguishes print orders, but the attached status always carries
        // "cmdFileDownloadFail" with progress 0 of 100 and a RETRY action.
        Event(
            if (data?.printOrder != null) "cmdPrintPdfDownloadFail" else "cmdFileDownloadFail",
            onlineUrl,
            data = PdfImportStatus("cmdFileDownloadFail", onlineUrl, 0, 100, false, false, exceptionMessage, FileAction.RETRY)
        ).post(0L)
    }

    /**
     * Clears the download's notification and posts one success event. A print order produces
     * "cmdPrintPdfDownloaded" carrying the order; anything else produces "cmdFileDownloaded" with
     * a PdfImportStatus.
     */
    private fun showDownloadResult(
        context: Context,
        downloadId: Long,
        onlineUrl: String,
        localPath: String,
        filesToShare: List<String> = listOf(localPath),
        filesAreProcessing: Boolean = false,
        printOrderToAdd: PrintOrder? = null
    ) {
        // Cancels the progress, retry or failure notification posted under this download's id.
        context.notificationManager.cancel(NotificationService.notificationIdFor(downloadId.toString()))

        // For files, filesAreProcessing true means the status text reads "processing", there is no
        // OPEN action, and the done flag is false. filesToShare is attached as a JSON string list.
        if (printOrderToAdd != null)
            Event("cmdPrintPdfDownloaded", onlineUrl, 0, localPath, printOrderToAdd).post(0L)
        else
            Event(
                "cmdFileDownloaded",
                PdfImportStatus(
                    "cmdFileDownloaded", onlineUrl, 0, 100, false,
                    !filesAreProcessing,
                    localizedString(if (filesAreProcessing) R.string.processing else R.string.download_complete) + "\n" + File(localPath).name,
                    if (filesAreProcessing) null else FileAction.OPEN,
                    filesToShare.toJsonTyped(object : TypeToken<List<String>>() {})
                )
            ).post(0L)
    }

    /**
     * Extracts the zip at localPath next to itself, renames page-like entries after the template
     * title, and registers each extracted file with DownloadManager. Returns the extracted paths.
     */
    @Suppress("BlockingMethodInNonBlockingContext")
    private fun unzipDownload(
        context: Context,
        data: ShareInfo,
        localPath: String,
        downloadId: Long
    ): List<String> {
        // selectedPages holds zero-based page indexes, since it is compared with pageNumber, which
        // starts at 0.
        val templateHasPages = data.template.hasPageSelection
        val selectedPages = data.pages
        var pageNumber = 0
        val filesToShare = mutableListOf<String>()
        // Matches a whole name with a letter-only extension. "a.png" matches; "README" does not.
        val pageNamingRegex = Regex(""".+?\.[a-zA-Z]+""")

        // A title such as "Menu.pdf" gives "Menu"; a title without an extension is kept whole.
        // Path and path-list separators become '-', so the base name can't add directories.
        val baseName = data.template.title.run {
            (
                if (pageNamingRegex.matches(this))
                    substringBeforeLast('.')
                else
                    this
            ).replace(File.separatorChar, '-').replace(File.pathSeparatorChar, '-')
        }

        val downloaded = File(localPath)

        // Entries are read in zip order, and pageNumber counts the non-empty names seen so far,
        // skipped ones included.
        ZipInputStream(FileInputStream(downloaded)).use { zipin ->
            while (true) {
                val entry = zipin.nextEntry ?: break
                // A null entry or null name ends extraction early.
                val name = entry.name ?: break
                // The directory part is stripped: "/pages/a.png" and "pages/a.png" both become
                // "a.png". A bare "/" or a directory entry such as "pages/" yields an empty name,
                // which is skipped below.
                val nameWithoutDirectory = if (!name.contains('/')) name else name.replaceBeforeLast('/', "").substring(1)

                when {
                    // An entry is skipped for an empty name, or when the template has page
                    // selection and the selection does not contain this index. If no selection
                    // exists, nothing is skipped for that reason.
                    nameWithoutDirectory.isEmpty() || (templateHasPages && selectedPages?.contains(pageNumber) == false) -> {
                        Logger.d("Unzip skipped $nameWithoutDirectory")
                    }
                    else -> {
                        // Renaming only happens for a non-empty title and a name with an
                        // extension. Otherwise the entry keeps its own name.
                        val newName = if (baseName.isEmpty() || !pageNamingRegex.matches(nameWithoutDirectory))
                            nameWithoutDirectory
                        else {
                            // Example with title "Menu": entry index 0, "p1.png", with page
                            // selection or no list gives "Menu_1.png". Without page selection and
                            // with the list [3,5], index 0 maps to page 3 and gives "Menu_4.png".
                            // An index past the end of the list falls back to the index itself.
                            val pageNumberAdjusted = if (templateHasPages || selectedPages == null)
                                pageNumber + 1
                            else
                                (selectedPages.getOrNull(pageNumber) ?: pageNumber) + 1

                            // replaceBeforeLast keeps the dot, so ".png" is appended after the
                            // number.
                            baseName + '_' + pageNumberAdjusted + nameWithoutDirectory.replaceBeforeLast('.', "")
                        }

                        val destinationDir = downloaded.parentFile
                        var destination = File(destinationDir, newName)
                        var i = 0

                        // Append a counter until the name no longer collides with an existing file
                        while (destination.exists()) {
                            // "Menu_1.png" becomes "Menu_1-1.png", then "Menu_1-2.png". A name
                            // without an extension becomes "name-1", and so on.
                            val adjustedName = if (pageNamingRegex.matches(newName))
                                newName.substringBeforeLast('.') + "-" + ++i + newName.replaceBeforeLast('.', "")
                            else
                                "$newName-${++i}"

                            destination = File(destinationDir, adjustedName)
                        }

                        // Canonical paths are compared, so a name such as ".." that resolves to
                        // the directory or above is skipped instead of written.
                        if (!isInsideDirectory(destinationDir, destination)) {
                            Logger.d("Unzip skipped $nameWithoutDirectory")
                        } else {
                            destination.outputStream().use {
                                zipin.copyTo(it)
                            }

                            // Only files actually written are returned and shared.
                            filesToShare += destination.path

                            Logger.d("Unzipped $nameWithoutDirectory to ${destination.path}")

                            // Registration lets the file appear in the system downloads list. A
                            // failure there is logged and does not stop extraction.
                            try {
                                context.downloadManager.addCompletedDownload(
                                    destination.name,
                                    formattedString(R.string.s_download, AppInfo.supportTargetAppName),
                                    true,
                                    data.format.displayName,
                                    destination.path,
                                    destination.length(),
                                    true
                                )
                            } catch (e: Throwable) {
                                Logger.log(6, e)
                            }
                        }
                    }
                }

                // Empty names (bare directories) don't advance the page index, so folder entries
                // don't shift page numbers.
                if (nameWithoutDirectory.isNotEmpty()) pageNumber++
            }
        }

        // The original zip and its DownloadManager record are dropped only when at least one file
        // was extracted and isDorderioApp is false.
        if (filesToShare.isNotEmpty() && !isDorderioApp) {
            context.downloadManager.remove(downloadId)
            downloaded.delete()
        }

        return filesToShare
    }

    /**
     * True only for a path strictly below dir. The directory itself is rejected. A null dir is
     * resolved against the working directory.
     */
    private fun isInsideDirectory(dir: File?, file: File): Boolean {
        val base = (dir ?: File("")).canonicalFile.toPath()
        val target = file.canonicalFile.toPath()
        return target != base && target.startsWith(base)
    }

    /**
     * Sends the downloaded files to the package named in ShareInfo, or hands a single image to the
     * video redirect.
     */
    private fun shareDownloadedFiles(
        context: Context,
        data: ShareInfo,
        onlineUrl: String,
        filesToShare: List<String>
    ) {
        val pkg = data.packageName

        // The two App entries checked first are opened with the URL rather than with files, and a
        // report is logged because this path is not expected.
        when (pkg) {
            App.WATTPAD.packageName, App.WATTPAD_BETA.packageName -> {
                Logger.report(Exception("Sharing URL to Wattpad after download, shouldn't happen"))

                context.openAppWithFile(if (pkg == App.WATTPAD.packageName) App.WATTPAD else App.WATTPAD_BETA, onlineUrl)
            }
            else -> {
                // The video redirect applies only to this app's own package, with access granted,
                // a non-zip download, exactly one file, and JPG or PNG format. The last flag tells
                // the redirect whether the file is PNG.
                if (hasFlyrAccess && pkg == App.THIS.packageName && !data.isZip && filesToShare.size == 1 && (data.format == Format.JPG || data.format == Format.PNG)) {
                    RedirectTarget.ADD_TO_VIDEO.redirectVideo(
                        context,
                        RedirectTarget.VideoRedirect(filesToShare.first(), data.format.nameLowerCase, true, false, data.format == Format.PNG)
                    )
                } else {
                    // Each file is copied into the cache's "shared_images" folder under a "temp_"
                    // prefix and exposed through FileProvider.
                    val filesToShareUrls = filesToShare.map {
                        val sf = File(it)
                        val sharedDir = File(tempDir, "shared_images")
                        sharedDir.mkdirs()

                        // For App.GOOGLE_PLUS, a timestamp is inserted before the extension.
                        // removeSuffix drops the trailing dot left when the file has no extension,
                        // so "photo" becomes "photo_<millis>".
                        val name = if (pkg == App.GOOGLE_PLUS.packageName)
                            (sf.nameWithoutExtension + "_" + System.currentTimeMillis() + "." + sf.extension).removeSuffix(".")
                        else
                            sf.name

                        // copyTo does not overwrite by default and would throw if the copy already
                        // existed, so any old copy is deleted first.
                        val dest = File(sharedDir, "temp_$name").apply {
                            if (exists())
                                delete()
                        }

                        sf.copyTo(dest)

                        // The authority must match the provider declared as the package name plus
                        // ".fileprovider".
                        val uri = FileProvider.getUriForFile(
                            context,
                            context.packageName + ".fileprovider",
                            dest
                        )

                        // Read access is granted to the target package explicitly, as well as
                        // through the share intent.
                        context.grantUriPermission(pkg, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)

                        uri
                    }

                    // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a
                    // receiver context, not an Activity. The MIME type is "application/zip" for
                    // zip shares, and the format's display name otherwise.
                    context.startActivity(
                        createShareIntent(
                            data.template,
                            filesToShareUrls,
                            pkg,
                            if (data.isZip) "application/zip" else data.format.displayName
                        )
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    )
                }
            }
        }
    }

    /**
     * Routes a successful download. A missing path is a failure; a matching PDF-import key adds
     * the PDF; a share key triggers sharing; anything else is simply reported.
     */
    @Suppress("BlockingMethodInNonBlockingContext")
    private fun handleCompletedDownload(
        downloadId: Long,
        onlineUrl: String,
        localPath: String,
        context: Context
    ) {
        Logger.d("Download completed: $downloadId to $localPath")
        val prefs = userPrefs

        // An empty path comes from onReceive when the local URI could not be parsed. The URL's
        // last segment stands in as the file name.
        if (localPath.isEmpty()) {
            Logger.i("DOWNLOAD MISSING FILE PATH")

            val localFilename = onlineUrl.substringAfterLast('/')

            notifyDownloadFailed(
                downloadId,
                onlineUrl,
                localFilename,
                formattedString(R.string.failed_to_download_s, localFilename) + " " + localizedString(R.string.please_try_again_soon),
                context,
                prefs
            )
        } else {
            when {
                // Before completion this key holds the download id as a string. On completion it
                // is overwritten with the local path, so a later broadcast for the same id no
                // longer matches.
                prefs.getString("prefsKeyPdfFilePathForUrl_$onlineUrl", null) == downloadId.toString() -> {
                    Logger.d("About to add $localPath to existing PDFs")
                    // The URL list is kept newest first, and a URL already present is not added
                    // twice.
                    val urls = prefs.getStringList("prefsKeyPdfUrls", object : TypeToken<MutableList<String>>() {})

                    if (!urls.contains(onlineUrl)) {
                        urls.add(0, onlineUrl)
                        val notificationId = NotificationService.notificationIdFor(onlineUrl)
                        val data = PdfImportStatus("cmdPdfConvertSuccess", onlineUrl, notificationId, 100, false, false, "")
                        Logger.d("Added PDF, about to post $data")

                        // commit() writes synchronously, so the list, the path/URL mappings and
                        // the convert status are stored before the success event is posted.
                        prefs.editor
                            .putStringList("prefsKeyPdfUrls", urls, object : TypeToken<MutableList<String>>() {})
                            .putString("prefsKeyPdfFilePathForUrl_$onlineUrl", localPath)
                            .putString("prefsKeyUrlForPath_$localPath", onlineUrl)
                            .putObject("prefsKeyConvertStatus", data)
                            .commit()

                        Event("cmdPdfConvertSuccess", data).post(0L)
                    } else
                        Logger.d("Already added")

                    // The download notification is cleared even when the PDF was already listed.
                    showDownloadResult(context, downloadId, onlineUrl, localPath)
                }
                else -> {
                    // The per-download key is removed before processing, so a repeated broadcast
                    // for this id takes the plain-report branch.
                    if (prefs.contains("prefsKeyShareAfterDownload_$downloadId")) {
                        val key = "prefsKeyShareAfterDownload_" + prefs.getString("prefsKeyShareAfterDownload_$downloadId")
                        prefs.removeKey("prefsKeyShareAfterDownload_$downloadId")

                        // Missing, "{}" or unparsable share data removes the data key, reports a
                        // plain download, and returns.
                        val data = try {
                            prefs.getString(key, null)?.takeUnless { it == "{}" }?.let {
                                it.deserialize(object : TypeToken<ShareInfo>() {})
                            }
                        } catch (e: Throwable) {
                            Logger.log(6, e)
                            null
                        } ?: run {
                            prefs.removeKey(key)
                            showDownloadResult(context, downloadId, onlineUrl, localPath)
                            return
                        }

                        try {
                            // Extraction only happens when ShareInfo asks for it; otherwise the
                            // downloaded file itself is shared.
                            val filesToShare = if (data.shouldUnzip) {
                                unzipDownload(context, data, localPath, downloadId)
                            } else {
                                listOf(localPath)
                            }

                            // A target package means the files are about to be handed off, so the
                            // status shows "processing" instead of an open action.
                            val filesAreProcessing = data.packageName != null
                            showDownloadResult(context, downloadId, onlineUrl, localPath, filesToShare, filesAreProcessing, data.printOrder)

                            if (filesAreProcessing)
                                shareDownloadedFiles(context, data, onlineUrl, filesToShare)
                        } catch (e: Throwable) {
                            Logger.log(6, e)
                            context.showRequestProcessingError()
                        }

                        // The share data is removed after success and after a caught failure
                        // alike.
                        prefs.removeKey(key)
                    } else
                        showDownloadResult(context, downloadId, onlineUrl, localPath)
                }
            }
        }
    }

    /**
     * Handles the DownloadManager completion broadcast. Rows with any status other than successful
     * or failed are ignored.
     */
    override fun onReceive(context: Context, intent: Intent) {
        val downloadId: Long
        val cursor: Cursor?

        try {
            // A missing extra gives -1, which matches no row and leads to the cancelled branch
            // below. A failure in the query itself is logged, and the method returns.
            downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L)
            val query = DownloadManager.Query().apply { setFilterById(downloadId) }
            cursor = context.downloadManager.query(query)
        } catch (e: Throwable) {
            Logger.log(6, e)
            return
        }

        try {
            // use closes the cursor on every path, including exceptions.
            cursor.use {
                if (cursor != null && cursor.moveToFirst()) {
                    val onlineUrl = cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_URI))
                    // An unreadable or absent local URI becomes "", which handleCompletedDownload
                    // treats as a failure.
                    val localPath = try {
                        parseUri(cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI))).path!!
                    } catch (_: Throwable) {
                        ""
                    }

                    when (cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))) {
                        DownloadManager.STATUS_SUCCESSFUL -> handleCompletedDownload(downloadId, onlineUrl, localPath, context)
                        DownloadManager.STATUS_FAILED -> {
                            // reason may be null; it is treated as 0 in the range check below.
                            val (reason, reasonText) = DownloadMonitorService.getPauseReason(cursor)

                            // The URL is added to the log line only outside production.
                            Logger.i("Download failed: $downloadId" + (if (!Logger.isProduction(context)) " ($onlineUrl)" else "") + " to $localPath, reason $reasonText")

                            // The file name comes from the local path when known, otherwise from
                            // the URL's last segment.
                            val localFilename = if (localPath.isNotEmpty()) File(localPath).name else onlineUrl.substringAfterLast('/')
                            val (exceptionMessage, skipReporting) = DownloadMonitorService.buildErrorMessage(reason, localFilename, cursor)
                            // The attempt count is keyed by download id in the default
                            // preferences, not in userPrefs.
                            val retryCount = getPrefs().getInt("prefsKeyAutoRetryAttemptFor_$downloadId")
                            val _id = NotificationService.notificationIdFor(downloadId.toString())
                            // Example: 503 or 404 goes straight to the failure notification; a
                            // null reason (read as 0) or 501 is retried while fewer than 2
                            // attempts are recorded.
                            val alreadyTriedAdjustingPing = reason == 503 || ((reason ?: 0) in 400..500)

                            if (alreadyTriedAdjustingPing || retryCount >= 2) {
                                // With skipReporting set, there is no report intent and the
                                // notification has no contact action. Otherwise a tap opens the
                                // report-issue redirect, tagged "download_" plus the lowercased
                                // reason text.
                                val errorViewIntent = if (skipReporting) null else PendingIntent.getActivity(
                                    context,
                                    _id,
                                    Intent(context, RedirectActivity::class.java)
                                        .putExtra("index", RedirectTarget.REPORT_ISSUE.ordinal)
                                        .putExtra("item", "download_" + (reasonText?.lowerCaseLocaleIndependent ?: "error")),
                                    getPendingIntentFlags()
                                )

                                notifyDownloadFailed(downloadId, onlineUrl, localFilename, exceptionMessage, context, skipReportingPi = errorViewIntent)
                            } else { // Try again using an adjusted endpoint
                                // The host string in the URL is swapped for the resolver stored in
                                // preferences, with the shown default when none is stored.
                                val alternativeResolver = getPrefs().getString("prefsKeyS3PingResolver", "s3.us-east-1.amazonaws.com")!!

                                // The rescheduled monitor receives the current attempt count along
                                // with the rewritten URL.
                                DownloadMonitorWorker.scheduleDownloadMonitor(
                                    context,
                                    downloadId,
                                    onlineUrl.replace("s3.amazonaws.com", alternativeResolver),
                                    localFilename,
                                    retryCount
                                )

                                val nm = context.notificationManager

                                context.ensureNotificationChannel("2.info", localizedString(R.string.system))

                                // A "preparing file" notification under the same id replaces the
                                // earlier one while the retry is pending.
                                val n = NotificationCompat.Builder(context, "2.info")
                                    .setSmallIcon(android.R.drawable.stat_sys_download)
                                    .setColor(context.accentColor)
                                    .setAutoCancel(true)
                                    .setOngoing(false)
                                    .setContentText(localFilename)
                                    .setHeading(localizedString(R.string.preparing_file))

                                nm.notify(_id, n.build())
                            }
                        }
                    }
                } else {
                    // No row means the download record is gone. Only a fail event is posted,
                    // without a URL, and its name depends on whether the share data holds a print
                    // order.
                    val ex = Exception("Download cancelled (cursor query failed): $downloadId")
                    Logger.w(ex)
                    val prefs = userPrefs
                    // The same two-step share-data lookup as in notifyDownloadFailed. The keys are
                    // left in place.
                    val key = "prefsKeyShareAfterDownload_" + userPrefs.getString("prefsKeyShareAfterDownload_$downloadId")
                    val data = try {
                        prefs.getString(key, null)?.takeUnless { it == "{}" }?.let {
                            it.deserialize(object : TypeToken<ShareInfo>() {})
                        }
                    } catch (e: Throwable) {
                        Logger.log(6, e)
                        null
                    }

                    Event(if (data?.printOrder != null) "cmdPrintPdfDownloadFail" else "cmdFileDownloadFail").post(0L)
                }
            }
        } catch (e: Throwable) {
            // Any error while reading the cursor or handling the result is logged, so the receiver
            // does not throw.
            Logger.log(6, e)
        }
    }
}
