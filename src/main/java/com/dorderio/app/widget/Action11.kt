/*
 * The your-PDFs action depends only on isPdfApp; neither lambda argument affects the result.
 */
package com.dorderio.app.widget

import com.dorderio.app.model.Project
import com.dorderio.app.utilities.isPdfApp
import org.json.JSONObject

val YOUR_PDFS: Project.(JSONObject, Boolean) -> Boolean by lazy {
    { _, _ -> isPdfApp }
}
