/*
 * Download needs a non-raw PDF and function_download_file; unlocked projects pass directly, locked
 * ones only if ORDER_PRINT also accepts them.
 */
package com.dorderio.app.widget

import com.dorderio.app.model.Project
import com.dorderio.app.utilities.getBooleanOrTrue
import org.json.JSONObject

val VIEW_DOWNLOAD: Project.(JSONObject, Boolean) -> Boolean = run {
    { json, locked ->
        isNotRawPdf && json.getBooleanOrTrue("function_download_file") && (
                !locked || ORDER_PRINT(this, json, locked)
                )
    }
}
