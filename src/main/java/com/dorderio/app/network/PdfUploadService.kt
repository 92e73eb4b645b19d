/*
 * Turns a queued intent into a PDF upload, or into a notification that asks the user to act.
 * onHandleIntent resolves the file, an optional server URL, the stored password and a display
 * name. For a URL it pings the server and picks a path from the returned status. processPdf then
 * checks the file size and page count and either notifies (password, upgrade, split, missing file)
 * or hands the PDF to handleUploadedPdf, uploading it first when there is no URL. The reupload
 * flag is shared state: it is reset for each intent and can be switched on while a 403 response is
 * handled.
 */
package com.dorderio.app.network

import android.app.PendingIntent
import android.content.Intent
import android.content.SharedPreferences
import common.cacheDir
import helpers.formatted as formatMegabytes
import common.getLong as getPrefLong
import common.getString as getPrefString
import resources.quantityString as getQuantityString
import resources.getString
import com.dorderio.app.activity.PdfPasswordActivity
import com.dorderio.app.activity.UpgradeActivity
import com.dorderio.app.model.FileAction
import com.dorderio.app.network.notifyWithText as notifyError
import com.dorderio.app.model.Project
import com.dorderio.app.utilities.clearPdfData
import com.dorderio.app.utilities.getPrefs
import com.dorderio.app.utilities.isRestrictedPdfUser
import com.dorderio.app.utilities.pingForExistingLink
import com.dorderio.core.util.addAction
import com.dorderio.core.util.pendingIntentFlags
import com.dorderio.flyers.R
import intents.ActivityStarter
import f0.decodeUri
import com.dorderio.core.util.isUrl
import logging.Logger2
import config.ConfigLoader as ApiHeaders
import common.getStringForUrl as getPrefsValue
import config.AppInfo as AddressRules
import java.io.File
import java.net.HttpURLConnection

abstract class PdfUploadService(key: String, title: String, text: String, subtitle: String) : FileUploadService(key, title, text, subtitle) {
    /**
     * Open so subclasses can change the message shown when the ping returns a status other than
     * 200 or 403.
     */
    open val failedToProcessStringRes = R.string.failed_to_process_s
    /**
     * When true, a PDF over 200 pages gets a split offer instead of an upload.
     */
    open val allowsSplitting: Boolean
        get() = false
    /**
     * Besides being passed as forceUpload, this flag stops cancelUpload from clearing PDF data and
     * makes onHandleIntent drop the URL, so the file is uploaded again.
     */
    var reupload = false

    companion object {
        const val NO_PAGE_COUNT = 0
    }

    abstract val upgradeReason: String

    /**
     * Lives under the cache directory.
     */
    override val tempFolder get() = File(cacheDir, "temp_content_uri_folder")

    override val defaultStatus get() = processingText

    /**
     * PDF data is cleared only for a pending upload that is not a reupload; cancellation itself is
     * left to the base class.
     */
    override fun cancelUpload(uri: String): Boolean {
        if (isPendingFor(uri) && !reupload)
            clearPdfData(uri)

        return super.cancelUpload(uri)
    }

    /** Cancels without clearing the PDF data */
    fun processUriDirectly(uri: String): Boolean = super.cancelUpload(uri)

    /**
     * Returning false makes onHandleIntent stop with a bare notifyAction for the item.
     */
    abstract fun prepareFile(path: String, pdfIntent: Intent): Boolean

    /**
     * Both calls in processPdf pass the same pdfIntent as pdfIntent and reuploadIntent. The first
     * argument is either the server URL or the upload callback's result.
     */
    abstract fun handleUploadedPdf(contentType: String, uri: String, title: String, pageCount: Int, pdfIntent: Intent, reuploadIntent: Intent?)

    /**
     * The default for nbPages drops negative values, so a missing argPageCount extra (-1) leads to
     * reading the count from the file.
     */
    fun processPdf(file: File?, path: String, locked: String, title: String, url: String?, pdfIntent: Intent, prefs: SharedPreferences, nbPages: Int? = pdfIntent.getIntExtra("argPageCount", -1).takeIf { it >= 0 }) {
        // Notifications are keyed by URL when there is one, otherwise by local path.
        val item = url ?: path
        val notificationIds = NotificationService.notificationIds
        if (!notificationIds.containsKey(item))
            // The id is the key's hashCode, with 0 replaced by 1, so 0 is never stored. The same
            // id serves as the PendingIntent request code below.
            notificationIds[item] = (item.hashCode().takeIf { it != 0 } ?: 1)
        val notificationItem = notificationIds[item]!!

        // A null or missing file, or an empty path, falls through to the missing-file notification
        // at the end.
        if (file != null && file.exists() && path.isNotEmpty()) {
            // 20 MB limit
            if (isRestrictedPdfUser() && file.length() > 20971520L)
                // The size is shown in megabytes; for example, 26214400 bytes gives 26214400 /
                // 1024 / 1024 = 25.
                notifyAction(null, item, R.string.upgrade_for_files_bigger_than_d_mb.getString(20), R.string.s_mb_file_exceeds_limit.getString((file.length() / 1024f / 1024f).formatMegabytes), FileAction.UPGRADE, PendingIntent.getActivity(this, notificationItem, ActivityStarter.createIntent(this, UpgradeActivity::class.java, arrayOf("argReason" to upgradeReason, "item" to notificationItem)), pendingIntentFlags))
            else {
                // Indeterminate progress is shown because reading the page count may take time.
                notifyProgress(item, R.string.trying_to_read_s.getString(title), indeterminate = true, useCustomTitle = true)
                // A known count is used as is; otherwise the file is read using the stored
                // password.
                val count = nbPages ?: run {
                    Logger2.readPageCount(this, file, locked)
                }

                when {
                    // Branch order matters: -1 with no password asks for one, while -1 with a
                    // password (next branch) reports it as wrong. Both open PdfPasswordActivity
                    // with the path and the FileAction ordinal.
                    count == -1 && locked.isEmpty() -> notifyError(null, item, R.string.pdf_is_protected_by_a_password.getString(), R.string.please_enter_password, FileAction.ENTER_PASSWORD, PendingIntent.getActivity(this, notificationItem, ActivityStarter.createIntent(this, PdfPasswordActivity::class.java, arrayOf("item" to path, "index" to FileAction.ENTER_PASSWORD.ordinal)), pendingIntentFlags))
                    count == -1 -> notifyError(null, item, R.string.wrong_password.getString(), R.string.please_enter_password, FileAction.REENTER_PASSWORD, PendingIntent.getActivity(this, notificationItem, ActivityStarter.createIntent(this, PdfPasswordActivity::class.java, arrayOf("item" to path, "index" to FileAction.REENTER_PASSWORD.ordinal)), pendingIntentFlags))
                    // -2 and 0 both end as "unable to read", with an option to pick another file.
                    count == -2 -> notifyError(null, item, R.string.failed_to_upload_s.getString(title), R.string.unable_to_read_selected_pdf, FileAction.UPLOAD_OTHER)
                    count == 0 -> notifyError(null, item, R.string.failed_to_upload_s.getString(title), R.string.unable_to_read_selected_pdf, FileAction.UPLOAD_OTHER)
                    // This check comes before the restricted-user check. A 250-page PDF on a
                    // splitting service is offered a split even for a restricted user, while a
                    // 150-page one reaches the upgrade branch.
                    allowsSplitting && count > 200 -> {
                        val splitIntent = PendingIntent.getService(this, notificationItem, ActivityStarter.createIntent(this, PdfConvertService::class.java, arrayOf("index" to PdfConvertService.Action.SPLIT_PDF.ordinal, "item" to item, "argPageCount" to count)), pendingIntentFlags)
                        notifyWithText(null, item, R.string.pdfs_currently_cant_exceed_d_pages.getString(200), R.plurals.p_page_limit.getQuantityString(count), FileAction.SPLIT_PDF, splitIntent) {
                            it.addAction(R.drawable.ic_call_split_24dp, R.string.split_pdf, splitIntent)
                        }
                    }
                    // Restricted users may have at most 30 pages. The text names 200 as the
                    // upgrade limit when splitting is allowed, and 30 otherwise.
                    isRestrictedPdfUser() && count > 30 -> notifyAction(null, item, if (allowsSplitting) R.string.upgrade_for_files_up_to_d_pages.getString(200) else R.string.upgrade_for_files_with_more_than_d_pages.getString(30), R.plurals.p_page_limit.getQuantityString(count), FileAction.UPGRADE, PendingIntent.getActivity(this, notificationItem, ActivityStarter.createIntent(this, UpgradeActivity::class.java, arrayOf("argReason" to upgradeReason, "item" to notificationItem)), pendingIntentFlags))
                    // With a URL the file is already on the server, so the upload is skipped.
                    url != null -> handleUploadedPdf(url, path, title, count, pdfIntent, pdfIntent)
                    else -> upload(pdfIntent, file, path, prefs, title, forceUpload = reupload) { handleUploadedPdf(it, path, title, count, pdfIntent, pdfIntent) }
                }
            }
        } else
            notifyError(null, item, R.string.failed_to_upload_s.getString(title), R.string.the_selected_file_seems_to_be_missing, FileAction.UPLOAD_OTHER)
    }

    override fun onHandleIntent(intent: Intent) {
        // Reset for each intent, so a flag switched on by an earlier 403 does not carry over.
        reupload = intent.hasExtra("REUPLOAD_URL")
        val prefs = getPrefs()

        getFile(intent, prefs) { file ->
            val url = intent.getStringExtra("item")?.takeIf { it.isUrl }
            // The path is empty when no file was resolved; processPdf then reports the file as
            // missing.
            val path = file?.path ?: ""
            // Passwords are stored per local path and decoded before use; an empty result means no
            // password.
            val password = prefs.getPrefString("prefsKeyPdfPasswordForPath_$path").decodeUri()

            // Name sources are tried in order: the saved name for the URL, then the file name,
            // then "PDF".
            val name = when {
                url != null -> getPrefsValue("prefsKeyNameForUrl_", url, prefs)
                file != null -> file.name
                else -> "PDF"
            }

            notifyProcessing(url ?: path)
            Logger2.d("Handling file $path ($name)")

            if (path.isEmpty())
                Logger2.i("File path is empty")

            if (!prepareFile(path, intent)) {
                notifyAction(null, url ?: path)
                return@getFile
            }

            when {
                // Only a non-reupload URL is checked against the server; every other case goes
                // straight to processPdf.
                url != null && !reupload -> pingForExistingLink(url, this, taskTitle = "PDF upload") { _, status ->
                    when (status) {
                        // A local copy is processed with its URL, so handleUploadedPdf runs
                        // without an upload. Only the fetch branch returns true to the ping
                        // callback.
                        HttpURLConnection.HTTP_OK ->
                            when {
                                file?.exists() == true -> {
                                    processPdf(file, path, password, name, url, intent, prefs)
                                    false
                                }
                                else -> {
                                    notifyProgress(url, R.string.trying_to_read_s.getString(name), indeterminate = true, useCustomTitle = true)

                                    Logger2.fetchProject(this, Project.forUrl(url, name)) {
                                        if (it != null) {
                                            notifyProcessing(url)
                                            // A fetched project gets an empty password and its own
                                            // page count, so the file is not read again.
                                            processPdf(File(it.path), it.path, "", name, url, intent, prefs, it.pageCount)
                                        } else
                                            notifyError(intent, url, R.string.to_fix_this_please_download_a_copy_from_the_server.getString(), R.string.the_selected_file_seems_to_be_missing)
                                    }
                                    true
                                }
                            }
                        // On 403 a local copy is reuploaded unless the last reupload of this URL
                        // is more recent than reuploadCooldown. In that case the user is asked to
                        // contact support.
                        HttpURLConnection.HTTP_FORBIDDEN -> {
                            when {
                                file?.exists() == true -> {
                                    if (System.currentTimeMillis() - prefs.getPrefLong("prefsKeyLastReuploadForUrl_$url") < ApiHeaders.reuploadCooldown) {
                                        notifyAction(null, url, R.string.something_went_wrong_please_contact_s.getString(AddressRules.supportEmail), action = FileAction.CONTACT)
                                    } else {
                                        // Setting the flag and the extra makes processPdf, with a
                                        // null URL, upload the file with forceUpload true.
                                        reupload = true
                                        intent.putExtra("REUPLOAD_URL", url)
                                        processPdf(file, path, password, name, null, intent, prefs)
                                    }
                                }
                                else ->
                                    notifyError(null, url, R.string.please_upload_the_file_again.getString(), R.string.the_selected_file_seems_to_be_missing, FileAction.UPLOAD_AGAIN)
                            }
                            false
                        }
                        else -> {
                            // Any other status shows the subclass's failure message with the file
                            // name.
                            notifyAction(intent, url, failedToProcessStringRes.getString(name))
                            false
                        }
                    }
                }
                else -> processPdf(file, path, password, name, if (reupload) null else url, intent, prefs)
            }
        }
    }

    /**
     * Always false for this class and its subclasses unless they override it.
     */
    override val uploadEnabled
        get() = false
}
