/*
 * Create PDF needs both the isPdfApp check and a raw PDF project.
 */
package com.dorderio.app.widget

import com.dorderio.app.model.Project
import com.dorderio.app.utilities.isPdfApp
import org.json.JSONObject

val CREATE_PDF: Project.(JSONObject, Boolean) -> Boolean by lazy { { _, _ -> isPdfApp && isRawPdf } }
