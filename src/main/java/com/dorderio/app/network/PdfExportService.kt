/*
 * Exports a project's file to a chosen format and downloads the result. onHandleIntent reads the
 * project, URL, format, pages and request id from the intent extras. It then loads any
 * share-after-download settings saved for that request and saves a share record keyed by the
 * format-specific URL. A previously exported URL is reused if possible; otherwise checkConversion
 * checks the source link and posts a conversion request. The server reply either leads to
 * onExportedUrl, which downloads or re-exports the file, or to a queued-status notification. A 403
 * on a local PDF starts PdfConvertService to upload it again.
 */
package com.dorderio.app.network

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import common.getLong
import common.getString
import resources.getString
import common.put as putLong
import common.putObject as putSerialized
import common.put as putString
import com.dorderio.app.activity.UpgradeActivity
import com.dorderio.app.model.FileAction
import com.dorderio.app.network.notifyAction as storeAndPostStatus
import com.dorderio.app.model.Project
import com.dorderio.app.utilities.ExportFormat
import com.dorderio.app.utilities.buildFileName
import com.dorderio.app.utilities.buildUrl
import com.dorderio.app.utilities.endpointForRequest
import com.dorderio.app.utilities.requestPath
import com.dorderio.app.utilities.shouldPushResult
import com.dorderio.app.utilities.busyServersMessage
import com.dorderio.app.utilities.fixHttps
import com.dorderio.app.utilities.hasPdfOrPremiumAccess
import com.dorderio.app.utilities.pingForExistingLink
import com.dorderio.app.utilities.oneSignalId as playerId
import com.dorderio.app.utilities.prefs
import com.dorderio.app.utilities.userHash
import com.dorderio.app.utilities.userId
import com.dorderio.app.utilities.userToken
import com.dorderio.core.util.addAction
import com.dorderio.core.util.deserialize as deserializeWithDefaults
import com.dorderio.core.util.getSerialized as getDeserialized
import com.dorderio.core.util.pendingIntentFlags
import com.dorderio.core.util.startNotificationService
import com.dorderio.core.util.serialized as toJsonString
import com.dorderio.flyers.R
import com.google.gson.reflect.TypeToken
import intents.ActivityStarter
import logging.logException as logThrowable
import config.ConfigLoader as ApiHeaders
import okhttp3.FormBody
import org.json.JSONObject
import com.dorderio.app.model.ShareInfo as PagerPage
import analytics.Analytics
import config.AppInfo as AppConstants
import java.io.File

class PdfExportService : FileDownloadService(
    "cmdExportProgress",
    "cmdExportSuccess",
    "cmdExportFail"
) {
    /**
     * Set in onHandleIntent before the first progress post, so processingText shows the format's
     * operation text. Until then it is null and the parent's text is used.
     */
    var exportFormat: ExportFormat? = null

    override val processingText: String get() = exportFormat?.operationText ?: super.processingText

    override fun onHandleIntent(intent: Intent) {
        val prefs = prefs

        // If no project can be read from the extras, the intent is ignored and nothing is posted.
        val p = intent.extras?.getDeserialized("PROJECT", object : TypeToken<Project>() {})
        if (p != null) {
            val url = intent.getStringExtra("URL")!!
            val name = intent.getStringExtra("NAME")!!
            // FORMAT holds the enum ordinal that createIntent writes, so it indexes straight back
            // into ExportFormat.values().
            val format = ExportFormat.values()[intent.getIntExtra("FORMAT", -1)]
            val pages = intent.getIntArrayExtra("PAGES")!!
            val downloadRequestId = intent.getStringExtra("DOWNLOAD_REQUEST_ID")!!
            // Splitting applies only to SMALL_PDF; for any other format the SPLIT_WHEN_DONE extra
            // is ignored.
            val splitWhenDone = format == ExportFormat.SMALL_PDF && intent.getBooleanExtra("SPLIT_WHEN_DONE", false)
            val endpoint = format.endpointForRequest

            val shareAfterKey = "prefsKeyShareAfterDownload_$downloadRequestId"
            // Settings stored for this request id. A missing value or an empty JSON object means
            // there are none, and a failed parse is logged and treated the same way.
            val shareAfter = try {
                val json = prefs.getString(shareAfterKey, null)
                if (json != null && json != "{}")
                    json.deserializeWithDefaults(object : TypeToken<PagerPage>() {})
                else
                    null
            } catch (t: Throwable) {
                logThrowable(6, t)
                null
            }
            val shareToPackage = shareAfter?.shareToPackage
            // zip is true only when share settings exist and ask for sharing after download. A
            // target package is carried along either way.
            val zip = shareAfter != null && shareAfter.isShareAfterDownload

            // Server-side zipping is requested only when zip is false, the format does not export
            // all pages, and more than one page is involved. For a raw PDF, the project's page
            // list or page count decides; otherwise the selected pages do. Example: a JPG export
            // of pages [3, 1] without share settings gives shouldZip = true.
            val shouldZip = !zip && !format.isExportedWithAllPages &&
                if (p.isRawPdf)
                    p.pages.size > 1 || p.pageCount > 1
                else
                    pages.size > 1
            // Sorted in place so the share record and any follow-up intent list pages in ascending
            // order, e.g. [3, 1] becomes [1, 3].
            if (pages.size > 1)
                pages.sort()

            exportFormat = format
            // An indeterminate progress notification is shown before any network work begins.
            postProgress(url, name, indeterminate = true)
            // JPG and PNG map to their own Format and every other export format maps to PDF.
            // checkConversion writes the same record again after a 200 ping.
            prefs.putSerialized("prefsKeyShareAfterDownload_" + format.buildUrl(url), PagerPage(p, pages.toList(), shareToPackage, when (format) { ExportFormat.JPG -> Format.JPG; ExportFormat.PNG -> Format.PNG; else -> Format.PDF }, zip, shouldZip))
            Analytics.log("Export PDF as $format")
            // With splitWhenDone, this notification is hidden and a new export run is started for
            // the exported URL as a plain PDF with the same pages and request id. That run uses
            // the default splitWhenDone of false, so it downloads instead of splitting again.
            fun onExportedUrl(exportedUrl: String) {
                if (splitWhenDone) {
                    hideNotification(url, true)
                    val downloadIntent = PdfExportService.createIntent(this, p, exportedUrl, ExportFormat.PDF.buildFileName(name), ExportFormat.PDF, pages, downloadRequestId)
                    startNotificationService(downloadIntent)
                } else {
                    val msg = StringBuilder(c0.getString(R.string.downloading_file)).append(' ')
                        .append(c0.getString(R.string.check_your_notifications_for_requested_download))
                    // Ten or more pages add a note that the download may take a while.
                    if (pages.size >= 10)
                        msg.append('\n').append(c0.getString(R.string.this_may_take_a_while))

                    // The file name is built as a zip name when either the share-driven or the
                    // server-side zip flag is set.
                    downloadFile(intent, exportedUrl, format.buildFileName(name, zip || shouldZip), format.buildUrl(url), msg.toString())
                }
            }

            // Pings the source URL. A 200 sends the conversion request, a 403 on a raw PDF leads
            // to re-upload handling, and any other code posts a failure for this file.
            fun checkConversion() {
                pingForExistingLink(url, this, description = "PDF export") { _, code ->
                    if (code == 200) {
                        prefs.putSerialized("prefsKeyShareAfterDownload_" + format.buildUrl(url), PagerPage(p, pages.toList(), shareToPackage, when (format) { ExportFormat.JPG -> Format.JPG; ExportFormat.PNG -> Format.PNG; else -> Format.PDF }, zip, shouldZip))
                        // user_type depends on the user's PDF or premium access. player_id is
                        // added only when results are pushed and an id is available, and
                        // image_type only for JPG and PNG.
                        val builder = FormBody.Builder()
                            .add("token", userToken)
                            .add("hash", userHash)
                            .add("user_id", com.dorderio.app.utilities.userId)
                            .add("environment", ApiHeaders.environment)
                            .add("user_type", if (hasPdfOrPremiumAccess) "premium" else "free")
                            .add("push", if (format.shouldPushResult()) "y" else "n")
                            .add("should_zip", if (!shouldZip) "n" else "y")
                            .add("pdf_file", url)
                        if (format.shouldPushResult())
                            playerId?.let { builder.add("player_id", it) }
                        if (format == ExportFormat.JPG || format == ExportFormat.PNG)
                            builder.add("image_type", format.extension)
                        FirestarterK<Any>(this, format.requestPath, builder.build(), ApiHeaders.serverUrl, true, callback = { result ->
                            val content = result.content
                            if (content == null)
                                storeAndPostStatus(intent, url, c0.getString(R.string.failed_to_process_s, name))
                            else if (format.shouldPushResult()) {
                                // Keeps the display name under the source URL, since a pushed
                                // result arrives later and carries no name here.
                                prefs.putString("prefsKeyNameForUrl_$url", name)
                                // Stays 0 if the content is not a JSONObject; optInt also gives 0
                                // when queue_size is absent.
                                var queueSize = 0
                                try {
                                    queueSize = (content as JSONObject).optInt("queue_size")
                                } catch (t: Throwable) {
                                    // Without a readable queue size the default of 0 is shown
                                }
                                // The same id is used as the PendingIntent request code and the
                                // item extra, so each source URL has its own upgrade intent.
                                val id = NotificationService.notificationIdFor(url)
                                val upgradeIntent = if (hasPdfOrPremiumAccess)
                                    null
                                else
                                    PendingIntent.getActivity(this, id, ActivityStarter.createIntent(this, UpgradeActivity::class.java,
                                        "argReason" to "Convert faster",
                                        "item" to id
                                    ), pendingIntentFlags)

                                // The status shows a queue-based message. An upgrade action is
                                // attached only for users without PDF or premium access.
                                postProcessingStatus(url, busyServersMessage(queueSize), c0.getString(R.string.processing_s, name), block = {
                                    if (upgradeIntent != null)
                                        it.addAction(R.drawable.ic_trending_up_24dp, R.string.upgrade_for_faster_processing, upgradeIntent)
                                })
                            } else {
                                // The reply's url may be an array, of which the first entry is
                                // used, or a single string.
                                val urlArray = (content as JSONObject).optJSONArray("url")
                                val urlToDownload = if (urlArray != null) urlArray.getString(0) else (content as JSONObject).getString("url")
                                onExportedUrl(urlToDownload.fixHttps())
                            }
                        })
                    } else if (code == 403 && p.isRawPdf) {
                        // The server rejected the source of a local PDF, so it is uploaded again
                        val localFile = File(p.path)

                        if (localFile.exists()) {
                            // Re-uploads of one URL are limited to one per cooldown period. A
                            // second 403 within ApiHeaders.cooldownMillis of the last re-upload
                            // shows a contact-support message instead of re-uploading again.
                            val lastReUpload = prefs.getLong("prefsKeyLastReuploadForUrl_$url")
                            val now = System.currentTimeMillis()

                            if (now - lastReUpload < ApiHeaders.cooldownMillis) {
                                storeAndPostStatus(
                                    null,
                                    url,
                                    c0.getString(
                                        R.string.something_went_wrong_please_contact_s,
                                        AppConstants.supportEmail
                                    ),
                                    action = FileAction.CONTACT
                                )
                            } else {
                                // The timestamp is saved before the convert service starts, so a
                                // repeated 403 during the cooldown takes the contact branch.
                                prefs.putLong("prefsKeyLastReuploadForUrl_$url", System.currentTimeMillis())
                                val action =
                                    when {
                                        // SPLIT_PDF is chosen only for SMALL_PDF with
                                        // splitWhenDone. Otherwise the first convert action whose
                                        // export format equals this format is used.
                                        format != ExportFormat.SMALL_PDF || !splitWhenDone ->
                                            PdfConvertService.Action.values().first { it.getExportFormat() == format }
                                        else ->
                                            PdfConvertService.Action.SPLIT_PDF
                                    }
                                // The convert request carries the project, the sorted pages, the
                                // zip flag, a shrink flag for SMALL_PDF and the share target. The
                                // original URL goes in REUPLOAD_URL, and this export's
                                // notification is then hidden.
                                val convertIntent = ActivityStarter.createIntent(
                                    this,
                                    PdfConvertService::class.java,
                                    "index" to action.ordinal,
                                    "item" to (url ?: p.path),
                                    "PROJECT" to p.toJsonString(),
                                    "PAGES" to pages,
                                    "zip" to zip,
                                    "shrink" to (format == ExportFormat.SMALL_PDF),
                                    "SHARE_TO_PACKAGE" to shareToPackage
                                )
                                if (url != null)
                                    convertIntent.putExtra("REUPLOAD_URL", url)
                                startNotificationService(convertIntent)
                                hideNotification(url, true)
                            }
                        } else {
                            // If the local file no longer exists, the user is asked to upload it
                            // again instead of a re-upload being attempted.
                            postActionStatus(
                                null,
                                fileUrl = url,
                                message = c0.getString(R.string.please_upload_the_file_again),
                                messageRes = R.string.the_selected_file_seems_to_be_missing,
                                action = FileAction.UPLOAD_AGAIN
                            )
                        }
                    } else
                        storeAndPostStatus(intent, url, c0.getString(R.string.failed_to_process_s, name))
                    false
                }
            }

            // Reuse a previously exported file for the same source and endpoint when possible
            val existingUrl = prefs.getString("prefsKeyExportedUrlForSourceUrlAndEndpoint_%1\$s_%2\$s".format(url, endpoint)).fixHttps()
            // A stored result exists for this source and endpoint. If the last conversion is
            // younger than the cooldown, it is downloaded at once without a ping, and the method
            // returns.
            if (existingUrl.isNotEmpty()) {
                val now = System.currentTimeMillis()
                if (now - prefs.getLong("prefsKeyLastConversionForSourceUrlAndEndpoint_%1\$s_%2\$s".format(url, endpoint)) < ApiHeaders.cooldownMillis) {
                    onExportedUrl(existingUrl)
                    return
                }
            }
            // An older stored result is pinged first. Any code other than 403 counts as still
            // usable, while a 403 falls back to a fresh conversion.
            if (existingUrl.isNotEmpty())
                pingForExistingLink(existingUrl, this, description = "PDF export") { _, code ->
                    if (code != 403)
                        onExportedUrl(existingUrl)
                    else
                        checkConversion()
                    false
                }
            else
                checkConversion()
        }
    }

    companion object {
        /**
         * With the default downloadRequestId of format.buildUrl(url), the share-settings key read
         * at the start of onHandleIntent is the same key the new share record is written to.
         * FORMAT is stored as the ordinal that onHandleIntent indexes back into values().
         */
        fun createIntent(context: Context, project: Project, url: String, name: String, format: ExportFormat, pages: IntArray, downloadRequestId: String = format.buildUrl(url), splitWhenDone: Boolean = false): Intent =
            ActivityStarter.createIntent(context, PdfExportService::class.java,
                "PROJECT" to project.toJsonString(),
                "URL" to url,
                "NAME" to name,
                "FORMAT" to format.ordinal,
                "PAGES" to pages,
                "DOWNLOAD_REQUEST_ID" to downloadRequestId,
                "SPLIT_WHEN_DONE" to splitWhenDone,
                "item" to project.path
            )
    }
}
