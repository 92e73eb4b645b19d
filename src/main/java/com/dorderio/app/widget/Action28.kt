/*
 * This is the exact negation of REMOVE_TASK: reset needs a non-raw PDF plus the main app or
 * another user's project.
 */
package com.dorderio.app.widget

import com.dorderio.app.model.Project
import com.dorderio.app.utilities.isMainApp
import org.json.JSONObject

val RESET_TASK: Project.(JSONObject, Boolean) -> Boolean by lazy {
    { _, _ -> isNotRawPdf && (isMainApp || !isCreatedByCurrentUser) }
}
