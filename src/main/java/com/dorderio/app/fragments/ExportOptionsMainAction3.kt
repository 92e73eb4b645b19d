/*
 * Condition true only in the SHARE or PRINT flow when every page is selected, compared by count
 * (for example 3 of 3). Action.ORDER_PRINT's own condition must also accept the project and extras
 * with false.
 */
package com.dorderio.app.fragments

import com.dorderio.app.model.ExportFlow
import com.dorderio.app.model.Project
import com.dorderio.app.widget.Action
import org.json.JSONObject

object ExportOptionsMainAction3 : Function4<Project, JSONObject?, ExportFlow, List<*>, Boolean> {
    override fun invoke(project: Project, _projectExtras: JSONObject?, exportFlow: ExportFlow, selectedPages: List<*>): Boolean
            = (exportFlow == ExportFlow.SHARE || exportFlow == ExportFlow.PRINT) && selectedPages.size == project.pages.size && Action.ORDER_PRINT.condition(project, _projectExtras, false)
}
