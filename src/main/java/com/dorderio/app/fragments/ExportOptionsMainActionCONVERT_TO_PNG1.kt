/*
 * Condition true only in the CONVERT flow for a project whose canEditPdf holds, with
 * getBooleanOrTrue passing for function_download_file. Other arguments are unused.
 */
package com.dorderio.app.fragments

import com.dorderio.app.model.ExportFlow
import com.dorderio.app.model.Project
import com.dorderio.app.utilities.getBooleanOrTrue
import org.json.JSONObject

object ExportOptionsMainActionCONVERT_TO_PNG1 : Function4<Project, JSONObject?, ExportFlow, List<*>, Boolean> {
    override fun invoke(project: Project, _projectExtras: JSONObject?, exportFlow: ExportFlow, selectedPages: List<*>): Boolean
            = exportFlow == ExportFlow.CONVERT && project.canEditPdf && getBooleanOrTrue(_projectExtras, "function_download_file")
}
