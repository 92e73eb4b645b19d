/*
 * Form field editing is allowed exactly when the project's canEditPdf returns true.
 */
package com.dorderio.app.widget

import com.dorderio.app.model.Project
import org.json.JSONObject

val ADD_OR_EDIT_FORM_FIELDS: Project.(JSONObject, Boolean) -> Boolean by lazy {
    { _, _ -> canEditPdf() }
}
