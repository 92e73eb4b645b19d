/*
 * Condition true only in the CONVERT flow for a project that can edit PDF and has more than one
 * page, so a single-page project fails. It also needs getBooleanOrTrue on function_download_file.
 */
package com.dorderio.app.fragments

import com.dorderio.app.model.ExportFlow
import com.dorderio.app.model.Project
import com.dorderio.app.utilities.getBooleanOrTrue
import org.json.JSONObject

object ExportOptionsMainAction6 : Function4<Project, JSONObject?, ExportFlow, List<*>, Boolean> {
    override fun invoke(project: Project, _projectExtras: JSONObject?, exportFlow: ExportFlow, selectedPages: List<*>): Boolean
            =  exportFlow == ExportFlow.CONVERT && project.canEditPdf && project.pages.size > 1 && getBooleanOrTrue(_projectExtras, "function_download_file")
}
