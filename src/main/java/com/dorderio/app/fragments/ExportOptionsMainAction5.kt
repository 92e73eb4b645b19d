/*
 * Condition true only in the SHARE or DOWNLOAD flow for a project that can edit PDF, with
 * getBooleanOrTrue passing for function_download_file. Raw PDF status is not checked.
 */
package com.dorderio.app.fragments

import com.dorderio.app.model.ExportFlow
import com.dorderio.app.model.Project
import com.dorderio.app.utilities.getBooleanOrTrue
import org.json.JSONObject

object ExportOptionsMainAction5 : Function4<Project, JSONObject?, ExportFlow, List<*>, Boolean> {
    override fun invoke(project: Project, _projectExtras: JSONObject?, exportFlow: ExportFlow, selectedPages: List<*>): Boolean =
        (exportFlow == ExportFlow.SHARE || exportFlow == ExportFlow.DOWNLOAD) &&
        project.canEditPdf && getBooleanOrTrue(_projectExtras, "function_download_file")
}
