/*
 * Callback that, when the fragment is still alive, starts the chosen action for a project. The
 * action runs as an export when it has an export format, and as a merge otherwise. When the export
 * or the merge permission check returns false, the project and intended operation are stored in
 * the fragment's pending fields.
 */
package com.dorderio.app.fragments

import com.dorderio.app.model.Project
import com.dorderio.app.network.PdfConvertService
import com.dorderio.app.utilities.exportPdf
import com.dorderio.app.utilities.prefs
import com.dorderio.core.util.assertPermissions
import com.dorderio.core.util.iToast as showFragmentToast
import com.dorderio.flyers.R
import extensions.isFragmentAlive as assertActive
import common.remove as removeKey

class ExecuteProject(
    private val fragment: ConvertFiles,
    private val action: PdfConvertService.Action
) : (Project) -> Unit {

    override fun invoke(project: Project) {
        if (assertActive(fragment)) {
            // Both the saved status key and the fragment status are cleared before either branch
            // runs.
            removeKey(prefs, "prefsKeyConvertStatus")
            fragment.clearStatus(null)

            if (action.exportFormat != null) {
                // Splitting needs at least two pages, so a one-page project gets a toast and no
                // export.
                if (action == PdfConvertService.Action.SPLIT_PDF && project.pages.size < 2)
                    fragment.showFragmentToast(fragment.getString(R.string.pdf_has_only_one_page_and_cannot_be_split))
                else if (!fragment.exportPdf(project, action.exportFormat!!, "feed")) {
                    fragment.pendingItem = project
                    fragment.pendingExportFormat = action.exportFormat
                    fragment.pendingMerge = false
                }
            } else {
                // A null export format is valid only for MERGE_PDF, and any other action throws.
                if (action != PdfConvertService.Action.MERGE_PDF) throw IllegalStateException()
                // Merging needs at least two file items; with one item, only the minimum-files
                // message appears.
                if (fragment.fileItems.size < 2)
                    fragment.showMinFilesMessage(action)
                else if (fragment.assertPermissions(
                        9001,
                        "android.permission.READ_EXTERNAL_STORAGE",
                        "android.permission.WRITE_EXTERNAL_STORAGE"
                    ))
                {
                    fragment.openMergeScreen(project)
                } else {
                    fragment.pendingItem = project
                    fragment.pendingExportFormat = null
                    fragment.pendingMerge = true
                }
            }
        }
    }
}
