/*
 * Condition true only in the SHARE flow for a project whose canBeShared holds. Extras and page
 * selection are ignored.
 */
package com.dorderio.app.fragments

import com.dorderio.app.model.ExportFlow
import com.dorderio.app.model.Project
import org.json.JSONObject

object ExportOptionsMainAction12 : Function4<Project, JSONObject?, ExportFlow, List<*>, Boolean> {
    override fun invoke(project: Project, _projectExtras: JSONObject?, exportFlow: ExportFlow, selectedPages: List<*>): Boolean = exportFlow == ExportFlow.SHARE && project.canBeShared
}
