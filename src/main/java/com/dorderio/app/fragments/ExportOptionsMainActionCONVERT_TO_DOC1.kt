/*
 * Condition true only in the CONVERT flow for a project that can edit PDF, with getBooleanOrTrue
 * passing for function_download_file. Selected pages are not consulted.
 */
package com.dorderio.app.fragments

import com.dorderio.app.model.ExportFlow
import com.dorderio.app.model.Project
import com.dorderio.app.utilities.getBooleanOrTrue
import org.json.JSONObject

object ExportOptionsMainActionCONVERT_TO_DOC1 : Function4<Project, JSONObject?, ExportFlow, List<*>, Boolean> {
    override fun invoke(project: Project, _projectExtras: JSONObject?, exportFlow: ExportFlow, selectedPages: List<*>): Boolean = exportFlow == ExportFlow.CONVERT && project.canEditPdf && getBooleanOrTrue(_projectExtras, "function_download_file")
}
