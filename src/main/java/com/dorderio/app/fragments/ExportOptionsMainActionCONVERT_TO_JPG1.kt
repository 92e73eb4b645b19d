/*
 * Condition true only when the flow is CONVERT, canEditPdf holds and getBooleanOrTrue accepts
 * function_download_file. Raw PDF status and page selection play no part.
 */
package com.dorderio.app.fragments

import com.dorderio.app.model.ExportFlow
import com.dorderio.app.model.Project
import com.dorderio.app.utilities.getBooleanOrTrue
import org.json.JSONObject

object ExportOptionsMainActionCONVERT_TO_JPG1 : Function4<Project, JSONObject?, ExportFlow, List<*>, Boolean> {
    override fun invoke(project: Project, _projectExtras: JSONObject?, exportFlow: ExportFlow, selectedPages: List<*>): Boolean = exportFlow == ExportFlow.CONVERT && project.canEditPdf && getBooleanOrTrue(_projectExtras, "function_download_file")
}
