/*
 * Converts a local file or a remote URL in one of several formats to PDF by posting it to a server
 * endpoint. onHandleIntent reads the format index from the intent and works out a display name. It
 * posts queued and status notifications, then measures the source size off the main thread for
 * restricted users. Back on the UI thread it downloads an already converted result, blocks an
 * oversized file with an upgrade prompt, sends a remote URL as is, or uploads the file first.
 * handleUploaded then posts the request and turns each response code into a notification, using
 * per-URL and per-path SharedPreferences keys throughout.
 */
package com.dorderio.app.network

import analytics.Analytics
import android.app.PendingIntent
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import com.dorderio.app.activity.UpgradeActivity
import com.dorderio.app.model.FileAction
import com.dorderio.app.network.notifyProcessing as showQueued
import com.dorderio.app.network.notifyWithText as postUploadError
import com.dorderio.app.network.notifyAction as postError
import com.dorderio.app.network.notifyWithStatus as postProcessing
import com.dorderio.app.utilities.busyServersMessage
import com.dorderio.app.utilities.downloadFile
import com.dorderio.app.utilities.getOneSignalId as getPlayerId
import com.dorderio.app.utilities.getPrefs
import com.dorderio.app.utilities.getUserHash
import com.dorderio.app.utilities.getUserId
import com.dorderio.app.utilities.getUserToken
import com.dorderio.app.utilities.hasPdfOrPremiumAccess
import com.dorderio.app.utilities.isRestrictedPdfUser
import com.dorderio.core.util.addAction
import com.dorderio.core.util.doAsync
import com.dorderio.core.util.nameLowerCase
import com.dorderio.core.util.pendingIntentFlags
import com.dorderio.flyers.R
import config.ConfigLoader as ServerConfig
import common.editor
import helpers.formatNumber
import resources.quantityString as getQuantityString
import common.getString
import common.remove
import resources.getString as resString
import common.set
import com.dorderio.core.util.isUrl as isValidUri
import logging.log
import logging.logError as reportError
import logging.logWarning as warn
import okhttp3.FormBody
import org.jetbrains.anko.intentFor
import org.jetbrains.anko.uiThread
import com.dorderio.app.model.ConversionOption
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * The four constructor strings are passed unchanged to FileUploadService.
 */
class ConvertToPdfService : FileUploadService("prefsKeyConvertStatus", "cmdPdfConvertProgress", "cmdPdfConvertSuccess", "cmdPdfConvertFail") {

    /**
     * Reading the lateinit format before it is assigned throws, and that throw is caught here, so
     * the superclass text is used until onHandleIntent sets the format.
     */
    override val processingText
        get() = try {
            resString(R.string.convert_s1_to_s2, format.name, "PDF")
        } catch (e: Throwable) {
            super.processingText
        }

    /**
     * Follows processingText, so it too depends on format having been set.
     */
    override val defaultStatus: String get() = processingText

    /**
     * Assigned from the intent's "index" extra; the getters and handleUploaded read it. Being a
     * single field on the service, each handled intent overwrites it.
     */
    lateinit var format: Format

    /**
     * Each entry names the server endpoint, the form field that carries the source URL, and a MIME
     * type; here only whether the MIME type starts with "image" is read. Callers pass the ordinal
     * as "index", and the retry intent below stores it the same way, so entry order matters.
     */
    enum class Format(val endpoint: String, val urlField: String, val mimeType: String) : ConversionOption {
        JPG("imagetopdf", "image_file", "image/jpeg"),
        PNG("imagetopdf", "image_file", "image/png"),
        DOC("wordtopdf", "doc_file", "application/msword"),
        DOCX("wordtopdf", "doc_file", "application/vnd.openxmlformats-officedocument.wordprocessingml.document"),
        PPT("pptxtopdf", "pptx_file", "application/vnd.ms-powerpoint"),
        PPTX("pptxtopdf", "pptx_file", "application/vnd.openxmlformats-officedocument.presentationml.presentation"),
        AI("aitopdf", "ai_file", "application/postscript")
    }

    /**
     * Gives the format name, for example "DOCX".
     */
    override val shareUri
        get() = format.name

    override val uploadEnabled: Boolean get() = false

    override fun onHandleIntent(intent: Intent) {
        // -1 stands for a missing extra and leads to the error branch at the end.
        val ordinal = intent.getIntExtra("index", -1)

        if (ordinal > -1) {
            // Only negative indices are screened; 0 to 6 map to JPG through AI in declaration
            // order.
            format = Format.values()[ordinal]

            val prefs = getPrefs()

            getFile(intent) { file ->
                val url = intent.getStringExtra("item")?.takeIf { it.isValidUri }
                // Prefers the local file path, then the valid URL, then an empty string.
                val path = file?.path ?: url ?: ""
                // For a URL with no file, the last path segment without its query is used:
                // ".../dir/report.docx?v=1" becomes "/report.docx?v=1", then "report.docx?v=1",
                // then "report.docx?", then "report.docx". Temp upload names matching the UUID
                // pattern, and a null "text" extra, fall back to the format name.
                val name = when {
                    intent.hasExtra("text") -> intent.getStringExtra("text")
                    url != null && file == null -> url.replaceBeforeLast('/', "").substring(1).replaceAfter('?', "").removeSuffix("?")
                    // A file from the temp upload folder - these names are not for the user
                    file != null -> if (!(file.name matches Regex("temp_[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}.(jpg|png)"))) file.name else format.name
                    else -> format.name
                } ?: format.name

                // Notifications are keyed by the URL when there is one, otherwise by the path.
                showQueued(url ?: path)
                postStatus(url ?: path, resString(R.string.trying_to_read_s, name))

                doAsync {
                    // When set for a URL, that URL is downloaded as the result rather than sent
                    // for conversion.
                    val alreadyConverted = intent.getBooleanExtra("already_converted", false)

                    // The size limit only applies to users with restricted PDF access
                    val fileSizeIfLimited: Long? = if (url != null && alreadyConverted || !isRestrictedPdfUser())
                        // Null means no size check: either an already converted URL is being
                        // fetched or the user is not restricted. Since && binds tighter than ||,
                        // the restriction test alone suffices to skip it.
                        null
                    else {
                        // The local file length comes first; otherwise a connection is opened only
                        // to read the remote content length, and with neither source the size
                        // stays null.
                        file?.length() ?: if (url != null) {
                            val sourceUrl = URL(url)
                            try {
                                sourceUrl.openConnection().run {
                                    try {
                                        // The long getter exists from API 24; both getters give -1
                                        // when the length is unknown, which then passes the limit
                                        // check.
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) contentLengthLong else contentLength.toLong()
                                    } finally {
                                        (this as? HttpURLConnection)?.disconnect()
                                    }
                                }
                            } catch (e: IOException) {
                                // An IOException is logged as a warning and anything else as an
                                // error; both post the failure notification and end the task
                                // without uploading.
                                warn(e)
                                uiThread {
                                    postError(intent, path, resString(R.string.failed_to_process_s, name))
                                }
                                return@doAsync
                            } catch (e: Throwable) {
                                reportError(e)
                                uiThread {
                                    postError(intent, path, resString(R.string.failed_to_process_s, name))
                                }
                                return@doAsync
                            }
                        } else
                            null
                    }

                    // The remaining steps run on the UI thread, where it is the context.
                    uiThread {
                        log("Handling file $path ($name)")

                        if (url != null && alreadyConverted) {
                            val pdfFilePath = downloadFile(it, url, name)

                            if (pdfFilePath == null) {
                                // The failure notification carries an intent that reruns this
                                // service with the same index, URL, name and already_converted
                                // flag, so a retry goes straight to the download.
                                postError(
                                    it.intentFor<ConvertToPdfService>("index" to format.ordinal, "item" to url, "text" to name, "already_converted" to true),
                                    url,
                                    resString(R.string.failed_to_download_s, name)
                                )
                            } else {
                                // A stored value made only of digits, such as "-1" or "42", does
                                // not count as an existing path and is overwritten below. Any
                                // other stored value only refreshes the download notification.
                                if (prefs.contains("prefsKeyPdfFilePathForUrl_$url") && !(prefs.getString("prefsKeyPdfFilePathForUrl_$url") matches Regex("-?[\\d]+"))) {
                                    FileNotificationService.postDownloadProgress(url, name, fromDocument = !format.mimeType.startsWith("image"))
                                    hideNotification(url, true)
                                    return@uiThread
                                }

                                // If set, its status is cleared without deleting.
                                cancelShareNotification?.let {
                                    clearStatus(it, doDelete = false)
                                }
                                // commit writes synchronously, so the name and path are saved
                                // before the download notification is posted.
                                prefs.editor()
                                    .putString("prefsKeyNameForUrl_$url", name)
                                    .putString("prefsKeyPdfFilePathForUrl_$url", pdfFilePath.toString())
                                    .commit()
                                FileNotificationService.postDownloadProgress(url, name, fromDocument = !format.mimeType.startsWith("image"))
                                hideNotification(url, true)
                            }
                        } else {
                            // The limit is 20 MiB, i.e. 20,971,520 bytes; a 25,000,000-byte file
                            // reports as 23.84 MB.
                            if (fileSizeIfLimited != null && fileSizeIfLimited > 20 * 1_024 * 1_024) {
                                // The same id serves as the PendingIntent request code and as the
                                // "item" extra for the upgrade screen.
                                val id = NotificationService.notificationIdFor(path)
                                postError(
                                    null,
                                    path,
                                    resString(R.string.upgrade_for_files_bigger_than_d_mb, 20),
                                    resString(R.string.s_mb_file_exceeds_limit, (fileSizeIfLimited / 1_024f / 1_024f).formatNumber()),
                                    FileAction.UPGRADE,
                                    PendingIntent.getActivity(
                                        it, id,
                                        it.intentFor<UpgradeActivity>("argReason" to "Convert bigger file", "item" to id),
                                        pendingIntentFlags
                                    )
                                )
                            } else if (url != null && file == null) {
                                // A remote source without a local file skips the upload; the URL
                                // itself is sent to the server and its name stored under the URL
                                // key.
                                prefs["prefsKeyNameForUrl_$url"] = name
                                handleUploaded(intent, url, name, url, prefs)
                            } else {
                                // The file is uploaded with its lowercase source format, for
                                // example "docx", and target "pdf". The path is kept so
                                // handleUploaded can clear the path-keyed entries.
                                uploadFile(
                                    intent,
                                    file,
                                    path,
                                    prefs,
                                    name,
                                    format.nameLowerCase,
                                    "pdf"
                                ) { uploadedUrl ->
                                    handleUploaded(intent, uploadedUrl, name, path, prefs)
                                }
                            }
                        }
                    }
                }
            }
        } else {
            // Without a format the error is reported and the notification keyed by this service's
            // toString is hidden.
            reportError(IllegalStateException("No format passed to ConvertToPdfService"))
            hideNotification(toString(), true)
        }
    }

    /**
     * url is the source sent in the format's URL field and keys the notifications; path keys the
     * stored path-to-URL entry.
     */
    private fun handleUploaded(intent: Intent, url: String, name: String, path: String, prefs: SharedPreferences) {
        postStatus(url, name)

        val body = FormBody.Builder().apply {
            add("token", getUserToken())
            add("hash", getUserHash())
            add("user_id", com.dorderio.app.utilities.getUserId())
            add("environment", ServerConfig.environment)
            // The server receives "premium" for users with PDF or premium access, otherwise
            // "free".
            add("user_type", if (hasPdfOrPremiumAccess()) "premium" else "free")
            add("push", "y")
            // The field name depends on the format, e.g. "doc_file" for both DOC and DOCX.
            add(format.urlField, url)

            // The player id is only added when one is available.
            getPlayerId()?.let { add("player_id", it) }

            // Restricted users get a 30-page cap, the same number shown in the 412 message below.
            if (isRestrictedPdfUser())
                add("max_pages", "30")
        }

        Analytics.track("Convert $format to PDF")

        FirestarterK<JSONObject>(this, format.endpoint, body.build(), ServerConfig.server, true, needsProcessing = true) { response ->
            if (cancelUpload(url)) {
                // On cancellation the path mapping and the stored name are removed.
                prefs.remove("prefsKeyUrlForPath_$path")
                prefs.remove("prefsKeyNameForUrl_$url")
                prefs.contains("prefsKeyPdfFilePathForUrl_$url")
            } else {
                val code = response.code
                val json = response.body

                when {
                    code == 200 && json != null -> {
                        // optInt gives 0 for a missing key, so -1 arises only from an exception;
                        // any value of 0 or more lets non-premium users see the upgrade action.
                        val queueSize = try {
                            json.optInt("queue_size")
                        } catch (e: Throwable) {
                            -1
                        }
                        val id = NotificationService.notificationIdFor(url)
                        val hasPdfOrPremiumAccess = hasPdfOrPremiumAccess()
                        val upgradeIntent = if (!hasPdfOrPremiumAccess && queueSize >= 0) {
                            PendingIntent.getActivity(this, id,
                                intentFor<UpgradeActivity>("argReason" to "Convert faster", "item" to id),
                                pendingIntentFlags
                            )
                        } else
                            null

                        // The processing notification is indeterminate and gets the upgrade action
                        // only when upgradeIntent exists; the path mapping is dropped once it is
                        // built.
                        postProcessing(url, busyServersMessage(queueSize), resString(R.string.processing_s, name),
                            if (upgradeIntent != null) FileAction.UPGRADE_PROCESSING else null, upgradeIntent, indeterminate = true) { n ->
                            if (upgradeIntent != null) {
                                n.addAction(R.drawable.ic_trending_up_24dp, R.string.upgrade_for_faster_processing, upgradeIntent)
                            }
                            prefs.remove("prefsKeyUrlForPath_$path")
                        }
                    }
                    // The page count in the body picks the plural for the page-limit message.
                    code == 412 && json != null -> { // PRECONDITION_FAILED
                        // Keyed by path, like the size-limit prompt in onHandleIntent.
                        val id = NotificationService.notificationIdFor(path)
                        val upgradeIntent = PendingIntent.getActivity(this, id,
                            intentFor<UpgradeActivity>("argReason" to "Convert bigger file", "item" to id),
                            pendingIntentFlags
                        )

                        notifyWithText(null, url, resString(R.string.upgrade_for_files_with_more_than_d_pages, 30), getQuantityString(
                            R.plurals.p_page_limit, json.getInt("pages")
                        ), FileAction.UPGRADE, upgradeIntent) {
                            prefs.remove("prefsKeyUrlForPath_$path")
                            prefs.remove("prefsKeyNameForUrl_$url")
                            prefs.contains("prefsKeyPdfFilePathForUrl_$url")
                        }
                    }
                    // Unsupported files get an "upload other" action, and both the name and path
                    // entries are cleared.
                    code == 415 -> { // UNSUPPORTED_MEDIA_TYPE
                        postUploadError(null, url, resString(R.string.failed_to_upload_s, name), R.string.unsupported_file_format, FileAction.UPLOAD_OTHER) {
                            prefs.remove("prefsKeyUrlForPath_$path")
                            prefs.remove("prefsKeyNameForUrl_$url")
                            prefs.contains("prefsKeyPdfFilePathForUrl_$url")
                        }
                    }
                    else ->
                        postError(intent, url) {
                            // Any other code, or a 200 or 412 without a body, posts the retryable
                            // error and removes only the name; the path-to-URL entry stays.
                            prefs.remove("prefsKeyNameForUrl_$url")
                        }
                }
            }
        }
    }
}
