package com.dorderio.app.utilities

import android.content.Context
import com.dorderio.app.model.Cache
import com.dorderio.app.model.PdfImportStatus
import common.getStringSet

/**
 * A check of the user's notifications for news of their PDF imports ([CheckNotificationsResult]):
 * the [context] it runs in, and the [callback] told whether the stored import status is still
 * current (true also when none is stored).
 */
class CheckNotificationsContext(
    val context: Context,
    val callback: ((Boolean) -> Unit)?
)

/**
 * The notifications report a PDF the server has finished reading: the lists of the user's designs
 * that hold PDF designs are dropped, so that their screens load them again with the new design.
 */
fun clearPdfProjectsCache(@Suppress("UNUSED_PARAMETER") context: Context) {
    // Entries are "projectId:url" (see PdfImportService).
    val pdfProjectIds = userPrefs().getStringSet("prefsKeyPdfProjects").map { it.substringBefore(':') }.toSet()
    Cache.projects.entries.removeAll { (_, projects) -> projects.any { it.isPdf || it.encodedId in pdfProjectIds } }
}

/**
 * [handleNewPdfStatus] for the import [currentStatus] in [context]: posts the news of the design
 * [projectId] in the state [state] when it belongs to that import.
 */
fun handleNewPdfStatus(context: Context, currentStatus: PdfImportStatus, projectId: String, state: String?, busyServers: Int): Boolean =
    context.handleNewPdfStatus(currentStatus, projectId, state, busyServers)
