/*
 * Gathers the app's PDF workflows as extension functions: exporting a project, importing a PDF as
 * an editable design, merging PDFs and collecting the results of finished conversions. Import runs
 * through a chain of importPdf overloads. The outer ones record analytics and show one dialog at a
 * time for terms, confirmation and connection warnings, and each accepted dialog calls the same
 * overload again with that step done. The innermost overload checks premium status or credits and
 * then starts a PdfImportTask. Finished conversions arrive as a JSON data URL: loadConversionData
 * reads it from the cache or the server, and handleConversion turns its targets into downloads and
 * notifications. State is shared through user preferences, under keys such as prefsKeyNameForUrl_,
 * prefsKeyPdfProjects and prefsKeyShareAfterDownload_, and through Cache.projects.
 */
package com.dorderio.app.utilities

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.widget.CompoundButton
import androidx.core.app.NotificationCompat
import androidx.fragment.app.Fragment
import com.dorderio.app.model.ShareInfo as PageSelection
import com.dorderio.app.DialogScreen
import com.dorderio.app.activity.main.DesignEditorActivity
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Event
import com.dorderio.app.model.FileAction
import com.dorderio.app.model.Project
import com.dorderio.app.model.cacheEndpointResult as cacheJson
import com.dorderio.app.model.cachedJson
import com.dorderio.app.model.cacheEntry as projectsCacheStamp
import com.dorderio.app.model.updateProject
import com.dorderio.app.network.ConvertToPdfService
import com.dorderio.app.network.FileNotificationService
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.network.NotificationService
import com.dorderio.app.network.PdfConvertService
import com.dorderio.app.network.PdfExportService
import com.dorderio.app.network.PdfImportService
import com.dorderio.app.network.PdfMergeService
import com.dorderio.app.network.intent
import com.dorderio.app.network.notifyDownloadFailed
import com.dorderio.app.network.notifyDownloadStarted
import com.dorderio.core.util.canStartServices
import com.dorderio.app.utilities.test.importPdf
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.util.alert as alertCompat
import com.dorderio.core.util.assertPermissions as checkPermissions
import com.dorderio.core.util.createAlertBuilder as customAlertCompat
import com.dorderio.core.util.dismissSafely
import com.dorderio.core.util.ensureNotificationChannel
import com.dorderio.app.utilities.foregroundToolbarActivity as getActivityIfInForeground
import com.dorderio.core.util.assertPermissions as hasPermissions
import com.dorderio.core.util.inflateView as inflate
import com.dorderio.core.util.showSafely
import com.dorderio.core.util.startServiceCompat
import com.dorderio.core.util.alert as supportAlertCompat
import com.dorderio.core.util.serialized as toJsonString
import com.dorderio.core.util.deserialize as toModel
import com.dorderio.core.util.iToast as toast
import com.dorderio.flyers.R
import com.google.gson.reflect.TypeToken
import analytics.Analytics
import config.AppInfo
import common.Delivery
import common.PdfExportPreparation
import common.PdfImportTask
import common.PdfMergeTask
import config.Server
import resources.accentColor
import common.defaultPrefs as defaultPreferences
import common.getBoolean as getBooleanValue
import common.getStringSet as getStringSetValue
import common.getString as getStringValue
import resources.notificationShowsAppName
import common.put as putBooleanValue
import common.put as putLongValue
import common.putObject as putObjectValue
import common.put as putStringValue
import resources.string as res
import resources.getString as resFormat
import logging.logDebug
import logging.logException as logThrowable
import org.jetbrains.anko.intentFor
import org.jetbrains.anko.internals.AnkoInternals
import org.jetbrains.anko.notificationManager
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.support.v4.withArguments
import org.json.JSONArray
import org.json.JSONObject
import com.dorderio.app.utilities.isOnWifi
import com.dorderio.app.utilities.isSlowConnection
import platform.setScreenTitle
import com.dorderio.core.util.toolbarActivity
import com.dorderio.app.model.PdfImportStatus as PdfStatus
import java.net.URLEncoder
import java.util.Objects
import extensions.lifecycleActivity
import com.dorderio.app.utilities.isLoggedIn as isSignedIn
import com.dorderio.app.utilities.isPremium as isPremiumUser
import com.dorderio.app.utilities.hasPdfOrPremiumAccess as hasPdfSubscription
import com.dorderio.app.utilities.checkOnline as isOffline
import com.dorderio.app.utilities.fetchCredit as requestPdfCredits
import com.dorderio.app.utilities.activeCompanyIdString as companyId

/**
 * Exports the given [project] in the given [format]. Multi-page projects in formats that need a page selection get a
 * page picker first. Returns false if the storage permissions are not granted.
 */
fun Fragment.exportPdf(project: Project, format: ExportFormat, from: String, projectsLimit: Int? = null, url: String = project.fileUrl): Boolean {
    // Without both storage permissions the export stops here and returns false; the same request
    // code 9001 is used for the check below.
    if (!hasPermissions(9001, "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"))
        return false

    // toolbarActivity can be null when the fragment has no ToolbarActivity; then nothing is
    // exported, but true is still returned.
    val activity = toolbarActivity()

    if (activity != null && activity.checkPermissions(9001, "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE")) {
        // The analytics event name is "export " followed by the format's analyticsName, attributed
        // to the caller's from value.
        Analytics.trackFrom("export ${format.analyticsName}", from)
        logDebug("Export $url from $from")

        // The page picker is used when the format yields several files and the project has other
        // than exactly one page, zero included. For example, a 3-page project in such a format
        // gets the picker, while a 1-page project goes straight to the service.
        if (!format.singleFile && project.pages.size != 1) {
            // Preparation is launched before the picker is shown, so it runs while the user
            // chooses pages.
            launchBackground(PdfExportPreparation(activity, project, url, format, null))

            val pagesPicker = DialogScreen.PROJECT_PAGES_PICKER.create()
            // The picker receives the whole project serialized to JSON under "argProject" and the
            // URL being exported under "item".
            pagesPicker.withArguments(
                "argProject" to project.toJsonString(),
                "item" to url
            )
            pagesPicker.setScreenTitle(format.title)
            activity.showDialogScreen(pagesPicker)
        } else {
            // Single-file formats and one-page projects skip the picker, and only page index 0 is
            // passed to the export service.
            activity.startServiceCompat(PdfExportService.intent(activity, project, url, project.title, format, intArrayOf(0)))
        }
    }

    return true
}

/**
 * Finds a design project with the given [name], first among the cached projects and otherwise on the server, and hands
 * it to [callback] (null if none matches).
 */
fun ToolbarActivity.findImportedPdf(name: String, callback: (Project?) -> Unit) {
    // Progress stays visible on the success paths, where callback is called without hiding it, so
    // callers must hide it themselves; only the error paths hide it here.
    showProgressMessage(R.string.fetching_file_s.resFormat(name))

    // Used only when no cached project matches. It asks the server for the active company's
    // designs whose name keyword equals the UTF-8 URL-encoded name, with at most 5 results.
    val searchRemote = {
        FirestarterK<JSONArray>(
            this,
            "brand/companies/%s/designs".format(companyId()) + "?q[name.keyword]=" + URLEncoder.encode(name, "utf-8") + "&limit=5",
            api = Server.API.url(),
            then = { response ->
                if (isAlive()) {
                    // A missing result counts as an error unless the status is 204; that status is
                    // treated as an empty list and ends in callback(null).
                    if (response.result == null && response.status != 204) {
                        showErrorToast()
                        hideProgress()
                    } else {
                        val results = response.result as JSONArray?
                        val length = results?.length() ?: 0
                        var found: Project? = null

                        if (results != null && length > 0) {
                            var i = 0
                            // Results are checked in order and the loop stops at the first one
                            // whose title equals name ignoring case. Entries that are not JSON
                            // objects, or that toProject does not convert, are skipped.
                            while (found == null && i < length) {
                                val candidate = results.optJSONObject(i)?.toProject()
                                if (candidate != null && candidate.title.equals(name, ignoreCase = true))
                                    found = candidate
                                i++
                            }
                        }

                        // Also called with null when results came back but none had exactly this
                        // title.
                        callback(found)
                    }
                }
            }
        )
    }

    // All project lists in Cache.projects are flattened and the first title match ignoring case
    // wins, so when titles are duplicated the earlier entry is used.
    val project = Cache.projects.values.asSequence().flatten().firstOrNull { it.title.equals(name, ignoreCase = true) }

    if (project != null) {
        // A partial cached project is first fetched in full by remoteId and written back through
        // updateProject, so the callback never sees the partial copy.
        if (project.isPartial) {
            fetchProject(project.remoteId) { updatedProject ->
                if (isAlive()) {
                    if (updatedProject != null) {
                        updateProject(updatedProject)
                        callback(updatedProject)
                    } else {
                        showErrorToast()
                        hideProgress()
                    }
                }
            }
        } else {
            callback(project)
        }
    } else {
        searchRemote()
    }
}

/**
 * Builds the text naming the operation behind a conversion data URL. The endpoint is the last path
 * segment up to its first '-': a URL ending in "/abc-42.json" gives "abc".
 */
fun String.conversionOperationText(): String {
    val endpoint = substringAfterLast('/').substringBefore('-')
    // Export formats are tried first. Only when none matches are the conversion-to-PDF formats
    // tried.
    val exportFormat = ExportFormat.values().firstOrNull { it.endpoint == endpoint }

    var operation = if (exportFormat == null) {
        when (ConvertToPdfService.Format.values().firstOrNull { it.endpoint == endpoint }) {
            // An endpoint that matches no format gives the merge text for "mergepdfs" and the
            // generic convert text for anything else.
            null -> (if (endpoint == "mergepdfs") R.string.merge_pdfs else R.string.convert).res
            ConvertToPdfService.Format.JPG -> R.string.convert_s1_to_s2.resFormat("JPG", "PDF")
            ConvertToPdfService.Format.PNG -> R.string.convert_s1_to_s2.resFormat("PNG", "PDF")
            ConvertToPdfService.Format.DOC -> R.string.convert_s1_to_s2.resFormat("DOC", "PDF")
            ConvertToPdfService.Format.DOCX -> R.string.convert_s1_to_s2.resFormat("DOCX", "PDF")
            ConvertToPdfService.Format.PPT -> R.string.convert_s1_to_s2.resFormat("PPT", "PDF")
            ConvertToPdfService.Format.PPTX -> R.string.convert_s1_to_s2.resFormat("PPTX", "PDF")
            ConvertToPdfService.Format.AI -> R.string.convert_s1_to_s2.resFormat("AI", "PDF")
        }
    } else {
        exportFormat.title
    }

    // Only when the data JSON for this URL is already cached is the name saved for its source URL
    // added on a second line, as the operation text, a newline, then the name.
    val json = cachedJson(this)

    if (json != null) {
        // getString throws a JSONException if the cached JSON has no "source" entry.
        val source = JSONObject(json).getString("source")
        val withName = if (userPrefs().contains("prefsKeyNameForUrl_$source")) {
            operation + "\n" + userPrefs().getStringValue("prefsKeyNameForUrl_$source")
        } else null

        if (withName != null)
            operation = withName
    }

    return operation
}

/**
 * Builds the warning shown before uploading: one line for each concern that applies, then the
 * question. With both flags false, only the question remains.
 */
fun uploadWarningMessage(couldUseLargeDataVolume: Boolean, uploadLikelySlow: Boolean): String {
    val rv = StringBuilder()

    if (couldUseLargeDataVolume)
        rv.appendLine(R.string.uploading_and_processing_a_pdf_may_use_up_a_large_amount_of_mobile_data.res)
    if (uploadLikelySlow)
        rv.appendLine(R.string.uploading_and_processing_a_pdf_may_take_a_very_long_time_with_your_current_connection.res)

    rv.append(R.string.do_you_want_to_proceed_q.res)

    return rv.toString()
}

/**
 * Looks up the entry stored for [projectId] in "prefsKeyPdfProjects" and returns what follows the id and its separator,
 * or null if there is none.
 */
fun findPdfProjectPath(projectId: String): String? {
    // An empty id returns null at once; otherwise the prefix ":" would match any entry that begins
    // with the separator.
    if (projectId.isEmpty()) return null

    // Each entry holds the id, the ':' separator, then the path; the id must match up to the
    // separator.
    val entry = userPrefs().getStringSetValue("prefsKeyPdfProjects").firstOrNull { it.startsWith("$projectId:") }

    // Skips the id and the one-character separator: for id "p1" and entry "p1:/a/b.pdf" the result
    // is "/a/b.pdf". If several entries share the id, the first in set iteration order is used.
    return entry?.substring(projectId.length + 1)
}

/**
 * Maps the receiver count of busy servers to a waiting message, and premium users always get the
 * plain notice. Below 3 gives the plain notice, 3 to 9 busy, 10 to 19 very busy, 20 and up
 * extremely busy; for example, 12 gives the very busy text.
 */
val Int.busyServersMessage: String
    get() = (
            if (isPremiumUser() || this < 3) R.string.we_will_tell_you_when_its_ready
            else if (this < 10) R.string.our_servers_are_busy_etc
            else if (this < 20) R.string.our_servers_are_very_busy_etc
            else R.string.our_servers_are_extremely_busy_etc
            ).res

/**
 * Cancels the notification of the given service, through the service itself while it is running.
 */
private fun Context.cancelServiceNotification(serviceClass: Class<*>, notificationId: Int) {
    // While the service is running, the cancel request goes to the service as an intent with the
    // internal cancel extra carrying the id. Otherwise the notification manager cancels the id
    // directly.
    if (NotificationService.runningServices.contains(serviceClass.name)) {
        startServiceCompat(
            AnkoInternals.createIntent(
                this,
                serviceClass,
                arrayOf("NotificationService:Internal:CANCEL_NOTIFICATION" to notificationId)
            )
        )
    } else {
        notificationManager.cancel(notificationId)
    }
}

/**
 * Downloads the results of a finished conversion, described by the JSON at [dataUrl].
 */
fun Context.handleConversion(dataUrl: String) {
    // The data is loaded with progress shown, and everything below runs only once the JSON is
    // available, from the cache or the server.
    loadConversionData(dataUrl, true) { json ->
        val prefs = userPrefs()
        // Uses the same endpoint extraction as conversionOperationText, for example "abc" for
        // ".../abc-42.json".
        val endpoint = dataUrl.substringAfterLast('/').substringBefore('-')
        // getString throws if the data has no "source", so that entry is required.
        val sourceUrl = json.getString("source")
        val targetUrls = json.optJSONArray("target")
        // A one-element "target" array is treated like a single target string. With several
        // targets, the export branch below takes the page URLs from the array itself.
        val targetUrl = if (targetUrls != null && targetUrls.length() == 1) targetUrls.getString(0) else json.optString("target")
        val downloadUrl = targetUrl.toDownloadUrl()
        // Falls back to "PDF" when no name was saved for the source URL.
        val name = prefs.getString("prefsKeyNameForUrl_$sourceUrl", "PDF")!!
        val format = ExportFormat.values().firstOrNull { it.endpoint == endpoint }

        // The export service's notification for this source is cancelled whatever the endpoint
        // turns out to be.
        cancelServiceNotification(PdfExportService::class.java, NotificationService.notificationId(sourceUrl))

        if (format == null) {
            val convertFormat = ConvertToPdfService.Format.values().firstOrNull { it.endpoint == endpoint }

            // For a conversion to PDF, the result goes back to ConvertToPdfService with
            // already_converted set and the format passed as its ordinal. The name is forced to
            // end in ".pdf": "Flyer" becomes "Flyer.pdf", while "a.PDF" is kept. When
            // canStartServices is false the result goes no further after its notification has been
            // cancelled.
            if (convertFormat != null) {
                notificationManager.cancel(NotificationService.notificationId(sourceUrl))

                if (canStartServices()) {
                    startServiceCompat(
                        intentFor<ConvertToPdfService>(
                            "index" to convertFormat.ordinal,
                            "item" to downloadUrl,
                            "text" to (if (!name.endsWith(".pdf", ignoreCase = true)) "$name.pdf" else name),
                            "already_converted" to true
                        ).setData(null)
                    )
                }
            } else {
                if (canStartServices())
                    cancelServiceNotification(PdfMergeService::class.java, NotificationService.notificationId(sourceUrl))

                // Every other unmatched endpoint is handled as a plain download. A merge is saved
                // as "merge.pdf" and announced as "PDF", while other downloads keep the saved
                // name.
                val mergePdfs = endpoint == "mergepdfs"

                // A null download id means the download could not be queued, and it is reported as
                // failed under the same URL.
                if (enqueueDownload(downloadUrl, if (mergePdfs) "merge.pdf" else name) != null) {
                    FileNotificationService.notifyDownloadStarted(downloadUrl, if (mergePdfs) "PDF" else name, autoOpen = true)
                } else {
                    FileNotificationService.notifyDownloadFailed(downloadUrl, if (mergePdfs) "PDF" else name, downloadUrl)
                }
            }
        } else {
            if (canStartServices())
                cancelServiceNotification(PdfConvertService::class.java, NotificationService.notificationId(sourceUrl))

            // The share key is stored under each queued download id, in
            // prefsKeyShareAfterDownload_ followed by the id.
            val shareKey = format.shareKey(sourceUrl)
            val urls = if (targetUrls != null) {
                (0 until targetUrls.length()).map { targetUrls.getString(it).toDownloadUrl() }
            } else {
                listOf(downloadUrl)
            }

            // For a single result, its URL and the current time are saved under keys built from
            // both the source URL and the endpoint, so each pair keeps its own last export.
            if (urls.size == 1) {
                val url = urls[0]
                prefs.putStringValue("prefsKeyExportedUrlForSourceUrlAndEndpoint_%1\$s_%2\$s".format(sourceUrl, endpoint), url)
                prefs.putLongValue(
                    "prefsKeyLastConversionForSourceUrlAndEndpoint_%1\$s_%2\$s".format(sourceUrl, endpoint),
                    System.currentTimeMillis()
                )

                // The second argument of fileName says whether the result is a zip archive. Zip
                // results and single-file formats are set to open automatically once downloaded.
                val fileName = format.fileName(name, url.endsWith(".zip"))
                val downloadId = enqueueDownload(url, fileName)

                if (downloadId != null) {
                    prefs.putStringValue("prefsKeyShareAfterDownload_$downloadId", shareKey)
                    FileNotificationService.notifyDownloadStarted(url, fileName, autoOpen = url.endsWith(".zip") || format.singleFile)
                } else {
                    FileNotificationService.notifyDownloadFailed(url, fileName, url)
                }
            } else {
                // Insertion-ordered maps keep the pages in download order for the joined
                // notification text.
                val urlsAndNames = LinkedHashMap<String, String>()
                val failedUrlsAndNames = LinkedHashMap<String, String>()

                // The pages picked for sharing, if any were saved for this export
                val selection = try {
                    val saved = prefs.getString("prefsKeyShareAfterDownload_$shareKey", null)
                    // A missing value or "{}" means no saved page selection. A parse failure is
                    // logged and treated the same way, so every page is downloaded.
                    if (saved != null && saved != "{}") saved.toModel(object : TypeToken<PageSelection>() {}) else null
                } catch (e: Throwable) {
                    logThrowable(6, e)
                    null
                }

                // Saved page numbers are used as zero-based indexes into urls, so they must lie
                // below urls.size.
                val selectedPages: Iterable<Number> = selection?.pages ?: urls.indices.toList()

                for (page in selectedPages) {
                    val index = page.toInt()
                    val url = urls[index]
                    // The 1-based page number is put in front of the file name: index 2 gives "3-"
                    // followed by format.fileName(name, false).
                    val downloadName = if (urls.size > 1) "${index + 1}-${format.fileName(name, false)}" else format.fileName(name, false)
                    val downloadId = enqueueDownload(url, downloadName)

                    if (downloadId != null) {
                        prefs.putStringValue("prefsKeyShareAfterDownload_$downloadId", shareKey)
                        urlsAndNames[url] = downloadName
                    } else {
                        failedUrlsAndNames[url] = downloadName
                    }
                }

                // A single failure notification lists all failed URLs and names joined with
                // commas. It is posted instead of the started notification even when some pages
                // were queued.
                if (failedUrlsAndNames.isNotEmpty()) {
                    val failedUrls = failedUrlsAndNames.keys.joinToString()
                    FileNotificationService.notifyDownloadFailed(failedUrls, failedUrlsAndNames.values.joinToString(), failedUrls)
                } else if (urlsAndNames.isNotEmpty()) {
                    FileNotificationService.notifyDownloadStarted(urlsAndNames.keys.joinToString(), urlsAndNames.values.joinToString())
                }
            }
        }
    }
}

/**
 * Posts the import status for [projectId] if it belongs to [currentStatus]. Returns false if it doesn't or if the
 * posted event was not received.
 */
fun Context.handleNewPdfStatus(currentStatus: PdfStatus, projectId: String, state: String?, curBusyServers: Int): Boolean {
    // The URL is the path saved for this project in prefsKeyPdfProjects. Only a match with the URL
    // of currentStatus goes on, so a status for another import returns false.
    val url = findPdfProjectPath(projectId)

    if (url == currentStatus.url) {
        cancelServiceNotification(PdfImportService::class.java, currentStatus.notificationId)

        val name = userPrefs().getStringValue("prefsKeyNameForUrl_$url")
        // There are three outcomes. A "parsed" state is a success offering EDIT. Any other state
        // with a non-empty id is a failure offering CONTACT. An empty id is a failure offering
        // UPLOAD_OTHER, and no project id is attached to it.
        val newStatus = if (state == "parsed") {
            // Make sure projects are reloaded with the new info
            for (key in Cache.projects.keys) {
                // The stamp is reset for every key in Cache.projects, not only the list holding
                // this project.
                projectsCacheStamp(key).set(0L)
            }

            PdfStatus(
                "cmdPdfImportSuccess", url, curBusyServers, 100, false, false,
                R.string.successfully_imported_s.resFormat(name), FileAction.EDIT, projectId
            )
        } else if (projectId.isNotEmpty()) {
            PdfStatus(
                "cmdPdfImportFail", url, curBusyServers, 100, false, false,
                R.string.failed_to_import_s.resFormat(name), FileAction.CONTACT, projectId
            )
        } else {
            PdfStatus(
                "cmdPdfImportFail", url, curBusyServers, 100, false, false,
                R.string.failed_to_import_s.resFormat(name), FileAction.UPLOAD_OTHER
            )
        }

        logDebug("About to post $newStatus")

        // The status is saved before it is posted, so it remains in preferences whether or not the
        // event is received.
        userPrefs().putObjectValue("prefsKeyPdfImportStatus", newStatus)

        // Delivery is tracked only when servers were busy. With curBusyServers at 0 the method
        // returns true without knowing whether anyone received the event.
        val delivery = if (curBusyServers != 0) Delivery() else null
        Event(newStatus.command, obj = newStatus, delivery = delivery).post(0L)

        // With a Delivery, the result is its delivered flag as read right after posting.
        return delivery == null || delivery.delivered
    }

    return false
}

/**
 * Opens project in the editor and imports it first when it still needs import. A signed-out user
 * is sent to sign in and this activity finishes.
 */
fun ToolbarActivity.importAndEditPdf(project: Project, via: String, finishWhenOpened: Boolean) {
    // Prefers a URL saved for the project's file path and builds the project from it; confirmation
    // is skipped either way.
    val importStoredPdf = {
        hideProgress()

        val storedUrl = userPrefs().getStringValue("prefsKeyUrlForPath_${project.filePath}")
        importPdf(if (storedUrl.isNotEmpty()) Project.fromUrl(storedUrl) else project, via, skipImportConfirmation = true)
    }

    if (!isSignedIn()) {
        // After sign-in, this runs only if a ToolbarActivity is in the foreground. It looks the
        // project up again by title and calls back in with finishWhenOpened false, falling back to
        // the given project when no match is found.
        requireSignIn(R.string.you_will_be_taken_to_the_right_screen_after_you_sign_in) { signedInActivity ->
            signedInActivity.getActivityIfInForeground()?.let { activity ->
                activity.findImportedPdf(project.title) { importedProject ->
                    if (activity.isAlive())
                        activity.importAndEditPdf(importedProject ?: project, via, false)
                }
            }
        }

        // The activity finishes right away, not after sign-in completes.
        finish()
    } else if (!project.needsImport) {
        // A project that needs no import opens directly in DesignEditorActivity, passed as
        // serialized JSON under "argProject".
        startActivity<DesignEditorActivity>("argProject" to project.toJsonString())

        if (finishWhenOpened)
            finish()
        else
            hideProgress()
    } else {
        importStoredPdf()
    }
}

/**
 * The entry point for imports: it records the via source and forwards. Both the default
 * skipImportConfirmation and the connection-check skip are true exactly when fileUrl differs from
 * filePath, and the latter cannot be set by the caller.
 */
fun ToolbarActivity.importPdf(
    project: Project,
    via: String,
    withProgressShown: Boolean = false,
    skipImportConfirmation: Boolean = project.fileUrl != project.filePath
) {
    Analytics.track("Import PDF", mapOf("via" to via))
    importPdf(project, withProgressShown, skipImportConfirmation, project.fileUrl != project.filePath)
}

/**
 * Asks for the PDF terms, the import itself and the use of a poor connection, as far as still needed, before importing.
 */
fun ToolbarActivity.importPdf(
    project: Project,
    withProgressShown: Boolean,
    skipImportConfirmation: Boolean,
    skipConnectionChecks: Boolean
) {
    // The connection state is read on every call, so each re-entry after a dialog checks it again.
    val couldUseLargeDataVolume = !isOnWifi(this)
    val uploadLikelySlow = isSlowConnection(this, true)
    // Both variables are captured by the listeners below. accepted tells the dismiss listener
    // whether the dialog closed through a button that goes on with the import.
    var accepted = false
    var dialog: Dialog? = null

    // When offline nothing is imported and no message is shown; only progress shown by the caller
    // is hidden.
    if (isOffline(this)) {
        if (withProgressShown)
            hideProgress()
    } else if (!userPrefs().getBooleanValue("prefsKeyAcceptedPdfTerms")) {
        val dialogView = inflate(R.layout.dialog_pdf_intro)
        val cbTerms = dialogView.findViewById<CompoundButton>(R.id.cbTerms)
        val cbConfirmedAllRights = dialogView.findViewById<CompoundButton>(R.id.cbConfirmedAllRights)
        importPdf.checkBox.confirmTerms.set(cbTerms)
        importPdf.checkBox.confirmAllFontRights.set(cbConfirmedAllRights)

        val confirmationDialog = customAlertCompat {
            customView = dialogView
            // The empty handler only creates the button, and its click listener is replaced once
            // the dialog is shown.
            positiveButton(android.R.string.ok) {}
        }.showSafely()

        if (confirmationDialog != null) {
            // Replaces the default handler so that the dialog stays open until the terms are accepted
            confirmationDialog.getButton(DialogInterface.BUTTON_POSITIVE)?.setOnClickListener {
                // Accepting the terms is required, while the font-rights box is optional and saved
                // only when ticked; leaving it unticked never clears an earlier true value.
                if (cbTerms.isChecked) {
                    accepted = true
                    userPrefs().putBooleanValue("prefsKeyAcceptedPdfTerms", true)

                    if (cbConfirmedAllRights.isChecked)
                        userPrefs().putBooleanValue("prefsKeyHasAllFuturePdfFontsRights", true)

                    confirmationDialog.dismissSafely()
                    // Calls this overload again with the same flags; the terms step is now passed
                    // because the preference was set.
                    importPdf(project, withProgressShown, skipImportConfirmation, skipConnectionChecks)
                } else {
                    toast(R.string.terms_must_be_accepted_to_proceed)
                }
            }

            dialog = confirmationDialog
        }
    } else if (!skipImportConfirmation) {
        dialog = alertCompat(
            R.string.you_have_no_existing_project_with_the_name_s_etc.resFormat(project.title),
            R.string.import_this_pdf_q.res
        ) {
            positiveButton(R.string.import_and_edit) {
                accepted = true
                // Calls again with the confirmation marked as given, so the next call moves on to
                // the connection check.
                importPdf(project, withProgressShown, true, skipConnectionChecks)
            }
            negativeButton(android.R.string.cancel) {}
        }.showSafely()
    } else if (!skipConnectionChecks && (couldUseLargeDataVolume || uploadLikelySlow)) {
        dialog = alertCompat(
            uploadWarningMessage(couldUseLargeDataVolume, uploadLikelySlow),
            R.string.attention.res
        ) {
            positiveButton(R.string.proceed) {
                accepted = true
                // Calls again with connection checks skipped, which leads to the import itself.
                importPdf(project, withProgressShown, skipImportConfirmation, true)
            }
            negativeButton(android.R.string.cancel) {}
        }.showSafely()
    } else if (withProgressShown) {
        // With progress shown, the import's schedule callback clears the dismiss listener on
        // currentDialog before the import starts.
        importPdf(project.fileUrl, if (project.pageCount > 0) project.pageCount else null) {
            currentDialog?.setOnDismissListener(null)
        }
    } else {
        importPdf(project.fileUrl, if (project.pageCount > 0) project.pageCount else null)
    }

    // When the caller showed progress, closing a dialog without accepting hides it. After
    // acceptance, the call made from the button takes charge of the progress instead.
    if (withProgressShown && dialog != null) {
        dialog.setOnDismissListener {
            if (!accepted)
                hideProgress()
        }
    }
}

/**
 * At least one of pathOrUrl and uri must be non-null; otherwise requireNonNull throws a
 * NullPointerException with the given message. Non-premium users first have their status refreshed
 * and, if still not premium, must obtain credits.
 */
fun ToolbarActivity.importPdf(pathOrUrl: String?, uri: Uri?, pageCount: Int?, onSchedule: (() -> Unit)?) {
    // Runs onSchedule, hides progress, then starts the task, in that order.
    val scheduleImport = {
        onSchedule?.invoke()
        hideProgress()
        startPdfImport(this, pathOrUrl, uri, pageCount)
    }

    if (pathOrUrl == null)
        Objects.requireNonNull(uri, "Must supply uri, url or path")

    if (isPremiumUser()) {
        scheduleImport()
    } else {
        showProgress(R.string.loading)

        // Each callback checks isAlive first, so nothing runs on an activity that has ended.
        refreshUserStatus { success ->
            if (isAlive()) {
                if (!success) {
                    hideProgress()
                    showErrorToast()
                } else if (isPremiumUser()) {
                    scheduleImport()
                } else {
                    // Any non-null credits result starts the import, whatever its value; null
                    // hides progress and shows an error.
                    requestPdfCredits { credits ->
                        if (isAlive()) {
                            if (credits != null) {
                                scheduleImport()
                            } else {
                                hideProgress()
                                showErrorToast()
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Shorthand for the overload above without a content URI.
 */
fun ToolbarActivity.importPdf(pathOrUrl: String, pageCount: Int? = null, onSchedule: (() -> Unit)? = null) {
    importPdf(pathOrUrl, null, pageCount, onSchedule)
}

private fun startPdfImport(activity: ToolbarActivity, pathOrUrl: String?, uri: Uri?, pageCount: Int?) {
    PdfImportTask(activity, pathOrUrl, uri, pageCount, null).start()
}

/**
 * The user status is refreshed on every merge, subscribers included, before deciding whether
 * credits are needed.
 */
fun ToolbarActivity.mergePdfs(projects: List<Project>, from: String) {
    showProgress(R.string.loading)

    refreshUserStatus { success ->
        if (!success) {
            // The Boolean result of hideProgress gates what follows: the error toast and the merge
            // happen only when it returns true.
            if (hideProgress())
                showErrorToast()
        } else if (!hasPdfSubscription() && !defaultPreferences().getBooleanValue("prefsKeyFreePdfDownloads")) {
            if (isAlive()) {
                requestPdfCredits { credits ->
                    if (hideProgress()) {
                        if (credits != null)
                            startPdfMerge(this, projects, from)
                        else
                            showErrorToast()
                    }
                }
            }
        } else if (hideProgress()) {
            startPdfMerge(this, projects, from)
        }
    }
}

private fun startPdfMerge(activity: ToolbarActivity, projects: List<Project>, from: String) {
    // The analytics event is recorded when the merge task is started, not when it finishes.
    Analytics.trackFrom("merge pdf", from)
    PdfMergeTask(activity, projects, null).start()
}

/**
 * Passes the conversion data at [dataUrl] to [callback], from the cache or else from the server.
 */
fun Context.loadConversionData(dataUrl: String, showProgress: Boolean, callback: (JSONObject) -> Unit) {
    // Only URLs ending in ".json" are handled; for any other dataUrl nothing happens and callback
    // is never called.
    if (dataUrl.endsWith(".json")) {
        // A cache hit calls back at once, without any progress display.
        val json = cachedJson(dataUrl)

        if (json != null) {
            callback(JSONObject(json))
        } else {
            var notificationShown = false

            if (showProgress) {
                // Progress goes on the foreground activity when there is one; otherwise an ongoing
                // notification with an indeterminate bar stands in for it.
                val activity = getActivityIfInForeground()

                if (activity != null) {
                    activity.showProgress(R.string.loading)
                } else {
                    // No screen to show progress on, so a notification does it
                    val manager = notificationManager
                    // The id comes from dataUrl.hashCode(), so the response handler can cancel the
                    // notification by computing the same value.
                    val notificationId = dataUrl.hashCode()
                    ensureNotificationChannel("2.info", R.string.system.res)

                    val builder = NotificationCompat.Builder(this, "2.info")
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .setColor(accentColor())
                        .setOngoing(true)
                        .setProgress(0, 0, true)
                        .setContentText(R.string.loading.res)

                    // The app name is added as the title only when notifications do not already
                    // show it.
                    if (!notificationShowsAppName())
                        builder.setContentTitle(AppInfo.CURRENT.displayName())

                    manager.notify(notificationId, builder.build())
                    notificationShown = true
                }
            }

            // An empty api value makes the request go to dataUrl as given, with useCache set.
            FirestarterK<JSONObject>(
                this,
                dataUrl,
                api = "",
                useCache = true,
                then = { response ->
                    if (notificationShown)
                        notificationManager.cancel(dataUrl.hashCode())

                    if (!showProgress || getActivityIfInForeground()?.hideProgress() != false) {
                        // The response is used only if no progress was asked for, if no activity
                        // is in the foreground, or if hideProgress returned true; when it returns
                        // false, the response is dropped.
                        val result = response.result

                        if (result != null) {
                            // The result is cached under dataUrl, so the next call for the same
                            // URL is served from the cache above.
                            cacheJson(dataUrl, result as JSONObject)
                            callback(result)
                        } else {
                            showErrorToast()
                        }
                    }
                }
            )
        }
    }
}

/**
 * Starts [intent] for a result, first warning about mobile data use and slow uploads unless [skipConnectionChecks] is set.
 */
fun Fragment.requestFile(intent: Intent, requestCode: Int, skipConnectionChecks: Boolean = false) {
    // The connection is judged through lifecycleActivity, the same way importPdf does it for an
    // activity.
    val couldUseLargeDataVolume = !isOnWifi(lifecycleActivity)
    val uploadLikelySlow = isSlowConnection(lifecycleActivity, true)

    // When offline nothing happens and no message is shown.
    if (!isOffline(lifecycleActivity)) {
        if (!skipConnectionChecks && (couldUseLargeDataVolume || uploadLikelySlow)) {
            supportAlertCompat(
                uploadWarningMessage(couldUseLargeDataVolume, uploadLikelySlow),
                R.string.attention.res
            ) {
                positiveButton(R.string.proceed) {
                    // Proceeding calls this method again with connection checks skipped, which
                    // starts the intent.
                    requestFile(intent, requestCode, true)
                }
                negativeButton(android.R.string.cancel) {}
            }.showSafely()
        } else {
            startActivityForResult(intent, requestCode)
        }
    }
}
