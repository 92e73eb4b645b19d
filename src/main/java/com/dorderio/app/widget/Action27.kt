/*
 * Because && binds before ||, raw PDFs always pass; other projects need a non-main app and
 * creation by the current user.
 */
package com.dorderio.app.widget

import com.dorderio.app.model.Project
import com.dorderio.app.utilities.isMainApp
import org.json.JSONObject

val REMOVE_TASK: Project.(JSONObject, Boolean) -> Boolean by lazy {
    { _, _ -> !isNotRawPdf || !isMainApp && isCreatedByCurrentUser }
}
