/*
 * Condition true only in the DOWNLOAD or PRINT flow for a project that cannot edit PDF and is not
 * a raw PDF, with getBooleanOrTrue passing for function_download_file.
 */
package com.dorderio.app.fragments

import com.dorderio.app.model.ExportFlow
import com.dorderio.app.model.Project
import com.dorderio.app.utilities.getBooleanOrTrue
import org.json.JSONObject

object ExportOptionsMainAction9 : Function4<Project, JSONObject?, ExportFlow, List<*>, Boolean> {
    override fun invoke(project: Project, _projectExtras: JSONObject?, exportFlow: ExportFlow, selectedPages: List<*>): Boolean =
        (exportFlow == ExportFlow.DOWNLOAD || exportFlow == ExportFlow.PRINT) && !project.canEditPdf && project.isNotRawPdf &&
        getBooleanOrTrue(_projectExtras, "function_download_file")
}
