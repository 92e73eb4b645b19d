package com.dorderio.app.utilities

import android.content.Context
import com.dorderio.app.model.Project
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.util.isUrl
import common.getInt
import common.put
import common.remove
import config.ConfigLoader

/*
 * The state the app keeps about the user's PDF jobs (imports into designs and conversions): who may
 * run them without limits, and the preferences each job leaves behind, keyed by the PDF's URL or
 * local path (see PdfImportService, PdfConvertService, ConvertToPdfService).
 */

/**
 * Whether the user's PDF jobs are limited (files up to 20 MB and 30 pages, the slow queue): true
 * without the PDF or premium plan; see [hasPdfOrPremiumAccess].
 */
fun isRestrictedPdfUser(): Boolean = !hasPdfOrPremiumAccess

/** What the busy servers mean for a job behind [queueSize] others; see [busyServersMessage]. */
fun busyServersMessage(queueSize: Int): String = queueSize.busyServersMessage

/** The preferences an import keeps per PDF URL: its font check, font choices and design. */
private val PDF_URL_KEYS = listOf(
    "prefsKeyPdfNotEmbeddedFontsForUrl_", "prefsKeyPdfMissingFontsForUrl_", "prefsKeyPdfPresentFontsForUrl_",
    "prefsKeyPdfEquivalentFontsForUrl_", "prefsKeyPdfLinkedFontsForUrl_", "prefsKeyPdfRealFontsForUrl_",
    "prefsKeyPdfSwappedFontsForUrl_", "prefsKeyPdfFontReplaceMapForUrl_", "prefsKeyPdfUnsafeFontsForUrl_",
    "prefsKeyPdfReadyForSubmissionForUrl_", "prefsKeyPdfProject_"
)

/**
 * Forgets the work done so far on the PDF [item] (its URL or local path), so that the next attempt
 * starts over: the font check and choices and the design of its import, and the conversion chosen
 * for it. The upload itself (the URL stored for the path) and its password are kept.
 */
fun clearPdfData(item: String) {
    val prefs = userPrefs()
    val url = if (item.isUrl()) item else prefs.getString("prefsKeyUrlForPath_$item", null)
    val path = if (item.isUrl()) prefs.getString("prefsKeyPdfFilePathForUrl_$item", null) else item

    prefs.edit().apply {
        if (url != null)
            PDF_URL_KEYS.forEach { remove(it + url) }
        if (path != null)
            remove("prefsKeyPdfConversionForPath_$path")
    }.commit()
}

/** Forgets the conversion chosen for the PDF at [path], so that the file can be converted anew. */
fun clearPdfConversion(path: String) {
    userPrefs().remove("prefsKeyPdfConversionForPath_$path")
}

/** Drops the import of the PDF [item] (its URL or local path) that the user gave up; see [clearPdfData]. */
fun discardImport(item: String) = clearPdfData(item)

/**
 * The server queued the import of the PDF at [url]: from now on its design is the server's to
 * fill, so the font choices made for it are dropped (a later import of the same file checks
 * again), and the time is kept.
 */
fun onPdfImportQueued(url: String) {
    val prefs = userPrefs()
    prefs.edit().apply {
        PDF_URL_KEYS.filter { it != "prefsKeyPdfProject_" }.forEach { remove(it + url) }
        putLong("prefsKeyPdfImportQueuedForUrl_$url", System.currentTimeMillis())
    }.commit()
}

/** Counts one more conversion of a file to PDF by the user. */
fun incrementConvertToPdfUsage() {
    val prefs = userPrefs()
    prefs.put("prefsKeyConvertToPdfUsage", prefs.getInt("prefsKeyConvertToPdfUsage") + 1)
}

/** Counts one more use of a PDF tool (split, merge, shrink, convert) by the user. */
fun incrementPdfToolUsage() {
    val prefs = userPrefs()
    prefs.put("prefsKeyPdfToolUsage", prefs.getInt("prefsKeyPdfToolUsage") + 1)
}

/**
 * Fetches the user's details again, so that their plans are current, then tells [callback] whether
 * that worked.
 */
fun Context.refreshUserStatus(callback: (success: Boolean) -> Unit) =
    fetchUserDetails(onError = { callback(false) }) { _, details -> callback(details != null) }

/** Offers the upgrade that lifts the limit on PDF downloads; see [upgradeTo]. */
fun Context.showUpgradeAlert() = upgradeTo("Download PDF")

/**
 * Imports the PDF at [path] (a local file, for example one just unlocked with its password) into
 * an editable design; [onSchedule] runs once the import is under way. See [importPdf].
 */
fun ToolbarActivity.importPdfFromPath(path: String, onSchedule: (() -> Unit)? = null) =
    importPdf(path, onSchedule = onSchedule)

/**
 * Imports the PDF [project] (a file from another app, or the user's) into an editable design, or
 * opens its design when it was imported before; [via] names where the import started. With
 * [openEditor] a design that needs no import opens in the editor, and this screen stays. See
 * [importAndEditPdf].
 */
fun ToolbarActivity.importPdfWithDefaults(project: Project, via: String, openEditor: Boolean = false) =
    importAndEditPdf(project, via, finishWhenOpened = !openEditor)

/**
 * This address over the scheme the app reaches its server with: a scheme-less address gets it,
 * and a plain http one moves to https when the server is reached over https.
 */
fun String.fixHttps(): String = when {
    startsWith("//") -> (if (ConfigLoader.BASE_HTTPS_URL.startsWith("http://")) "http:" else "https:") + this
    startsWith("http://", ignoreCase = true) && ConfigLoader.BASE_HTTPS_URL.startsWith("https://") -> "https://" + substring(7)
    else -> this
}

/** The address a conversion's result file ([this], from its data) is downloaded from; see [fixHttps]. */
fun String.toDownloadUrl(): String = trim().fixHttps()

/** Runs [task] on a background thread. */
fun launchBackground(task: Runnable) {
    Thread(task, "PdfJob").start()
}

/** This address as the log may show it; see [hideUrl]. */
val String.hideUrl: String
    @JvmName("hideUrlValue") get() = hideUrl()

/** [url] as the log may show it; see [String.hideUrl]. */
fun hideUrl(url: String): String = url.hideUrl()
