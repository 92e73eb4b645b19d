package com.dorderio.app.fragments

import android.view.View
import com.dorderio.app.model.CachedAccount
import com.dorderio.app.model.Project
import com.dorderio.app.model.RecyclerItem
import org.json.JSONObject

/**
 * Opens the editor for the template [item] picked at [position]: the name [LoadEditorCallback]
 * calls [Templates.loadEditorForProjectAndSetFormatAndParams] by.
 */
fun Templates.loadEditorForProject(
    position: Int,
    item: RecyclerItem,
    view: View?,
    format: CachedAccount?,
    addPage: Boolean,
    project: Project?,
    previewUrl: String?,
    isBlank: Boolean,
    params: JSONObject?,
    projectId: String?,
    pageNumber: Int?,
    folderId: Long,
    fromCredit: Boolean
) = loadEditorForProjectAndSetFormatAndParams(
    position, item, view, format, addPage, project, previewUrl, isBlank, params, projectId, pageNumber, folderId, fromCredit
)
