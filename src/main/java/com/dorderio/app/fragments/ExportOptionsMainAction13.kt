/*
 * Condition for the SHARE or DOWNLOAD flow that always needs hasFlyrAccess. Beyond that, either
 * exactly one page is selected, or the project has page images, is not a raw PDF, animation is
 * enabled and function_download_file passes getBooleanOrTrue.
 */
package com.dorderio.app.fragments

import com.dorderio.app.model.ExportFlow
import com.dorderio.app.model.Project
import com.dorderio.app.utilities.getBooleanOrTrue
import com.dorderio.app.utilities.hasFlyrAccess
import com.dorderio.app.utilities.isAnimationEnabled
import org.json.JSONObject

object ExportOptionsMainAction13 : Function4<Project, JSONObject?, ExportFlow, List<*>, Boolean> {
    override fun invoke(project: Project, _projectExtras: JSONObject?, exportFlow: ExportFlow, selectedPages: List<*>): Boolean =
        (exportFlow == ExportFlow.SHARE || exportFlow == ExportFlow.DOWNLOAD) &&
        (selectedPages.size == 1 || project.hasPageImages && project.isNotRawPdf && isAnimationEnabled && getBooleanOrTrue(_projectExtras, "function_download_file")) &&
        hasFlyrAccess
}
