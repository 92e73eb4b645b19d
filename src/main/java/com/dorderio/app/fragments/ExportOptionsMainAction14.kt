/*
 * Condition true only in the SHARE or DOWNLOAD flow when exactly one page is selected and
 * hasFlyrAccess holds. The project and extras are not consulted.
 */
package com.dorderio.app.fragments

import com.dorderio.app.model.ExportFlow
import com.dorderio.app.model.Project
import com.dorderio.app.utilities.hasFlyrAccess
import org.json.JSONObject

object ExportOptionsMainAction14 : Function4<Project, JSONObject?, ExportFlow, List<*>, Boolean> {
    override fun invoke(project: Project, _projectExtras: JSONObject?, exportFlow: ExportFlow, selectedPages: List<*>): Boolean =
        (exportFlow == ExportFlow.SHARE || exportFlow == ExportFlow.DOWNLOAD) && selectedPages.size == 1 && hasFlyrAccess
}
