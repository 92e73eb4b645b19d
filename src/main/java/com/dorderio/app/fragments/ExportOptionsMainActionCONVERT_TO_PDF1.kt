/*
 * Condition that fails when isPdfFlavor is set or the project is already a PDF. Otherwise it needs
 * the CONVERT flow, canEditPdf, and getBooleanOrTrue on function_download_file.
 */
package com.dorderio.app.fragments

import com.dorderio.app.model.ExportFlow
import com.dorderio.app.model.Project
import com.dorderio.app.utilities.getBooleanOrTrue
import com.dorderio.app.utilities.isPdfFlavor
import org.json.JSONObject

object ExportOptionsMainActionCONVERT_TO_PDF1 : Function4<Project, JSONObject?, ExportFlow, List<*>, Boolean> {
    override fun invoke(project: Project, _projectExtras: JSONObject?, exportFlow: ExportFlow, selectedPages: List<*>): Boolean = !isPdfFlavor && !project.isPdf && exportFlow == ExportFlow.CONVERT && project.canEditPdf && getBooleanOrTrue(_projectExtras, "function_download_file")
}
