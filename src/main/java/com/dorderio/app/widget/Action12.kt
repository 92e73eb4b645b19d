/*
 * Requires a raw PDF whose pageCount is at least 2, so a single page returns false.
 */
package com.dorderio.app.widget

import com.dorderio.app.model.Project
import org.json.JSONObject

val EXTRACT_PAGES: Project.(JSONObject, Boolean) -> Boolean by lazy {
    { _, _ -> isRawPdf && pageCount > 1 }
}
