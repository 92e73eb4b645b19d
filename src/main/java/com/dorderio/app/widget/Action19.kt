/*
 * Adding pages is allowed for any project that is not a raw PDF.
 */
package com.dorderio.app.widget

import com.dorderio.app.model.Project
import org.json.JSONObject

val ADD_PAGES: Project.(JSONObject, Boolean) -> Boolean by lazy {
    { _, _ -> isNotRawPdf }
}
