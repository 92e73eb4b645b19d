/*
 * True exactly when isPdf holds, the opposite case from REPLACE.
 */
package com.dorderio.app.widget

import com.dorderio.app.model.Project
import org.json.JSONObject

val EXTRACT_PDF_EDIT: Project.(JSONObject, Boolean) -> Boolean by lazy {
    { _, _ -> isPdf }
}
