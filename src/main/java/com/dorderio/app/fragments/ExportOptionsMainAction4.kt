/*
 * Condition that always requires function_download_file to pass getBooleanOrTrue. Beyond that,
 * SHARE is accepted for any project, while DOWNLOAD and PRINT also need canEditPdf and a project
 * that is not a raw PDF.
 */
package com.dorderio.app.fragments

import com.dorderio.app.model.ExportFlow
import com.dorderio.app.model.Project
import com.dorderio.app.utilities.getBooleanOrTrue
import org.json.JSONObject

object ExportOptionsMainAction4 : Function4<Project, JSONObject?, ExportFlow, List<*>, Boolean> {
    override fun invoke(project: Project, _projectExtras: JSONObject?, exportFlow: ExportFlow, selectedPages: List<*>): Boolean =
        (exportFlow == ExportFlow.SHARE ||
                (exportFlow == ExportFlow.DOWNLOAD || exportFlow == ExportFlow.PRINT) &&
                project.canEditPdf && project.isNotRawPdf) &&
        getBooleanOrTrue(_projectExtras, "function_download_file")
}
