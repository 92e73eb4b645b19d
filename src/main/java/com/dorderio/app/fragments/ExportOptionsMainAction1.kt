/*
 * Condition that ignores all four arguments and returns true for any project, extras value, export
 * flow and page selection.
 */
package com.dorderio.app.fragments

import com.dorderio.app.model.ExportFlow
import com.dorderio.app.model.Project
import org.json.JSONObject

object ExportOptionsMainAction1 : Function4<Project, JSONObject?, ExportFlow, List<*>, Boolean> {
    override fun invoke(project: Project, _projectExtras: JSONObject?, exportFlow: ExportFlow, selectedPages: List<*>): Boolean {
        return true
    }
}
