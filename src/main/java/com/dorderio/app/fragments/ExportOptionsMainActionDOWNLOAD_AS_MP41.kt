/*
 * Condition true only in the SHARE or DOWNLOAD flow for a project with page images that is not a
 * raw PDF. It also needs isAnimationEnabled and function_download_file to pass getBooleanOrTrue.
 */
package com.dorderio.app.fragments

import com.dorderio.app.model.ExportFlow
import com.dorderio.app.model.Project
import com.dorderio.app.utilities.getBooleanOrTrue
import com.dorderio.app.utilities.isAnimationEnabled
import org.json.JSONObject

object ExportOptionsMainActionDOWNLOAD_AS_MP41 : Function4<Project, JSONObject?, ExportFlow, List<*>, Boolean> {
    override fun invoke(project: Project, _projectExtras: JSONObject?, exportFlow: ExportFlow, selectedPages: List<*>): Boolean =
        (exportFlow == ExportFlow.SHARE || exportFlow == ExportFlow.DOWNLOAD) &&
        project.hasPageImages && project.isNotRawPdf && isAnimationEnabled && getBooleanOrTrue(_projectExtras, "function_download_file")
}
