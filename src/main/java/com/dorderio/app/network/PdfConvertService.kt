/*
 * Runs PDF conversions (split, merge, shrink, or convert to JPG, PNG or DOC) on top of the shared
 * upload flow in PdfUploadService. prepareFile picks the action before the upload and stores it in
 * the action field. handleUploadedPdf reads that field after the upload to build the notification
 * and, for single-result actions, start the export. prepareFile must therefore succeed first; if
 * action is still null, handleUploadedPdf only shows an error notification.
 */
package com.dorderio.app.network

import android.app.PendingIntent
import android.content.Intent
import com.dorderio.app.RedirectActivity
import com.dorderio.app.model.Event
import com.dorderio.app.model.FileAction
import com.dorderio.app.network.notifyAction as showErrorNotification
import com.dorderio.app.model.Project
import com.dorderio.app.utilities.ExportFormat
import com.dorderio.app.utilities.buildUrl
import com.dorderio.app.utilities.RedirectTarget
import com.dorderio.app.utilities.prefs
import com.dorderio.core.util.deserialize as deserializeWithDefaults
import com.dorderio.core.util.getSerialized as getDeserialized
import com.dorderio.core.util.getPendingIntentFlags
import com.dorderio.core.util.startNotificationService
import com.dorderio.flyers.R
import com.google.gson.reflect.TypeToken
import resources.getString
import common.putObject as putSerialized
import common.remove
import common.put as setInt
import com.dorderio.app.model.PdfImportStatus
import logging.logDebug as debug
import logging.log
import com.dorderio.app.model.ConversionOption
import logging.logException
import org.jetbrains.anko.intentFor
import com.dorderio.app.model.ShareInfo as PagerPage

class PdfConvertService : PdfUploadService("prefsKeyConvertStatus",
    "cmdPdfConvertProgress",
    "cmdPdfConvertSuccess",
    "cmdPdfConvertFail") {

    /**
     * Each action maps to the export format its output uses; MERGE_PDF has none.
     */
    enum class Action(private val exportFormat: ExportFormat?) : ConversionOption {
        SPLIT_PDF(ExportFormat.PDF),
        MERGE_PDF(null),
        SHRINK_PDF(ExportFormat.SMALL_PDF),
        PDF_TO_JPG(ExportFormat.JPG),
        PDF_TO_PNG(ExportFormat.PNG),
        PDF_TO_DOC(ExportFormat.DOC);

        /**
         * The three conversions share one format string and differ only in the type name filled
         * in.
         */
        fun getLabel() = when (this) {
            SPLIT_PDF -> getString(R.string.split_pdf)
            MERGE_PDF -> getString(R.string.merge_pdfs)
            SHRINK_PDF -> getString(R.string.shrink_pdf_file_size)
            PDF_TO_JPG -> getString(R.string.convert_to_s, "JPG")
            PDF_TO_PNG -> getString(R.string.convert_to_s, "PNG")
            PDF_TO_DOC -> getString(R.string.convert_to_s, "DOC")
        }

        fun getExportFormat() = exportFormat

        companion object
    }

    /**
     * Set by prepareFile, then read by handleUploadedPdf, shareUri and processingText; it stays
     * null until an ordinal is found.
     */
    private var action: Action? = null

    override val upgradeReason = "Convert bigger PDF"

    /**
     * Yields the action constant's name, for example "SHRINK_PDF", or null when no action is set.
     */
    override val shareUri: String?
        get() = action?.name

    /**
     * Falls back to the superclass text while no action is set.
     */
    override val processingText: String
        get() = action?.getLabel() ?: super.processingText

    override fun prepareFile(mimeType: String, intent: Intent): Boolean {
        // An explicit "index" extra wins and is stored under a key built from mimeType, used here
        // as the file path. Without the extra, the stored value is read. Example: index 3 for
        // "/a.pdf" is stored, so a later call without the extra still resolves to PDF_TO_JPG.
        val actionOrdinal = if (intent.hasExtra("index")) {
            intent.getIntExtra("index", -1).also {
                if (mimeType.isNotEmpty())
                    prefs.setInt("prefsKeyPdfConversionForPath_$mimeType", it)
            }
        } else if (mimeType.isNotEmpty())
            prefs.getInt("prefsKeyPdfConversionForPath_$mimeType", -1)
        else
            -1

        return if (actionOrdinal > -1) {
            // The ordinal must lie in 0..5; a larger value throws when indexing values().
            action = Action.values()[actionOrdinal]
            intent.getBooleanExtra("shrink", false)

            if (mimeType.isNotEmpty()) {
                debug("About to upload $mimeType for: $action")

                // A stored "{}" counts as no status, and a parse failure is logged at level 6 and
                // also treated as no status.
                val status = try {
                    prefs.getString("prefsKeyPdfImportStatus", null)?.takeIf { it != "{}" }
                        ?.let { deserializeWithDefaults(it, object : TypeToken<PdfImportStatus>() {}) }
                } catch (e: Throwable) {
                    log(6, e)
                    null
                }

                // A pending import of this same path is cleared and reported as successful once
                // its conversion upload starts.
                if (status?.path == mimeType) {
                    prefs.remove("prefsKeyPdfImportStatus")
                    Event("cmdPdfImportSuccess").post(0L)
                }
            }
            true
        } else {
            logException(IllegalStateException("No action passed to PdfConvertService"))
            false
        }
    }

    override fun handleUploadedPdf(url: String, path: String, name: String, length: Int, intent: Intent, notificationIntent: Intent?) {
        // Falls back to the local path when no remote url was produced.
        val uri = url.ifEmpty { path }

        action?.let { action ->
            val pages = intent.getIntArrayExtra("PAGES")
            val zip = intent.getBooleanExtra("zip", false)
            val shrink = intent.getBooleanExtra("shrink", false)
            val shareToPackage = intent.getStringExtra("SHARE_TO_PACKAGE")

            // Forgets the remembered action so a later prepareFile for this path needs a fresh
            // "index".
            prefs.remove("prefsKeyPdfConversionForPath_$path")

            // Multi results go through the notification for further handling, while single results
            // are exported right away. Example: PDF_TO_JPG with no page list is multi for 3 pages
            // and single for 1.
            val multi = when (action) {
                Action.SPLIT_PDF -> pages == null
                Action.MERGE_PDF -> true
                Action.SHRINK_PDF, Action.PDF_TO_DOC -> false
                Action.PDF_TO_JPG, Action.PDF_TO_PNG -> pages == null && length > 1
            }

            // Each uri keeps one notification id, derived from its hash and never 0
            val notificationIds = NotificationService.notificationIds
            if (!notificationIds.containsKey(uri)) {
                val hashCode = uri.hashCode()
                notificationIds[uri] = if (hashCode == 0) 1 else hashCode
            }
            // The id also serves as the PendingIntent request code, so each uri gets its own
            // intent; the entry always exists because it is inserted just above.
            val notId = notificationIds[uri]!!
            val convertIntent = PendingIntent.getActivity(this, notId,
                intentFor<RedirectActivity>("index" to RedirectTarget.CONVERT.ordinal, "item" to uri,
                    "argAction" to action.name), getPendingIntentFlags())

            // Splitting all pages of a one-page document is refused with an error notification.
            if (action == Action.SPLIT_PDF && multi && length < 2) {
                showErrorNotification(null, uri, helpers.getString(R.string.pdf_has_only_one_page_and_cannot_be_split),
                    name, FileAction.UPLOAD_OTHER)
            } else {
                // FileAction.valueOf needs a FileAction constant named like each Action, or it
                // throws IllegalArgumentException.
                showFileNotification(uri, null, null, FileAction.valueOf(action.name), convertIntent, multi) {
                    when (action) {
                        Action.SPLIT_PDF -> it.addAction(R.drawable.ic_call_split_24dp, action.getLabel(), convertIntent)
                        Action.MERGE_PDF -> it.addAction(R.drawable.ic_call_merge_24dp, action.getLabel(), convertIntent)
                        Action.SHRINK_PDF -> it.addAction(R.drawable.ic_trending_down_24dp, action.getLabel(), convertIntent)
                        Action.PDF_TO_JPG -> it.addAction(R.drawable.ic_photo_library_24dp, action.getLabel(), convertIntent)
                        Action.PDF_TO_PNG -> it.addAction(R.drawable.ic_photo_library_24dp, action.getLabel(), convertIntent)
                        Action.PDF_TO_DOC -> it.addAction(R.drawable.ic_insert_drive_file_24dp, action.getLabel(), convertIntent)
                    }
                }

                // Single result: the share notification and queued item are cleared, then the
                // export starts directly.
                if (!multi) {
                    shareNotificationUri?.let { dismissNotification(it, itemFinished = false) }
                    removeItem(path)
                    hideNotification(uri, true)

                    // A serialized project from the intent gets the new uri; otherwise a new one
                    // is built from uri, name and path.
                    val project = intent.extras?.getDeserialized<Project>("PROJECT", object : TypeToken<Project>() {})
                        ?.also { it.updateFileUrl(uri) } ?:
                        Project.create(uri, name, path)
                    // With no page list and length 3, this yields [0, 1, 2].
                    val p = if (pages == null) // All pages
                        (0 until length).toList().toIntArray()
                    else
                        pages

                    // The key is built from the export URL for this uri. MERGE_PDF, whose format
                    // is null, never reaches this line because it is always multi.
                    prefs.putSerialized("prefsKeyShareAfterDownload_${action.getExportFormat()!!.buildUrl(uri)}",
                        PagerPage(
                            project,
                            p.toList(),
                            shareToPackage,
                            when (action) {
                                Action.SPLIT_PDF, Action.MERGE_PDF, Action.SHRINK_PDF -> Format.PDF
                                Action.PDF_TO_JPG -> Format.JPG
                                Action.PDF_TO_PNG -> Format.PNG
                                Action.PDF_TO_DOC -> Format.DOC
                            },
                            zip,
                            false
                        )
                    )

                    // The slow export countdown is used only for a split that also has the
                    // "shrink" extra.
                    startNotificationService(PdfExportService.createIntent(this, project,
                        url, name, action.getExportFormat(), p, slowExportCountdown = action == Action.SPLIT_PDF && shrink))
                }
            }
        } ?: run {
            // Reached when prepareFile left no action.
            showErrorNotification(null, url)
        }
    }
}
