/*
 * Condition true only in the SHARE flow when hasAnyAppUnlocked holds and the project is not a raw
 * PDF, with getBooleanOrTrue passing for function_share_file in the extras.
 */
package com.dorderio.app.fragments

import com.dorderio.app.model.ExportFlow
import com.dorderio.app.model.Project
import com.dorderio.app.utilities.getBooleanOrTrue
import com.dorderio.app.utilities.hasAnyAppUnlocked
import org.json.JSONObject

object ExportOptionsMainAction11 : Function4<Project, JSONObject?, ExportFlow, List<*>, Boolean> {
    override fun invoke(project: Project, _projectExtras: JSONObject?, exportFlow: ExportFlow, selectedPages: List<*>): Boolean = exportFlow == ExportFlow.SHARE && hasAnyAppUnlocked && project.isNotRawPdf && getBooleanOrTrue(_projectExtras, "function_share_file")
}
