/*
 * Sets isExportRequested and canSave on the activity, the same two flags as listener 6, ignoring
 * the payload.
 */
package com.dorderio.app.activity.main

import org.json.JSONArray
import org.json.JSONObject

class DesignEditorActivitySetUpEditorEventListeners7(val editor: DesignEditorActivity) : ((JSONObject?, JSONArray?, String?) -> Unit) {
    override fun invoke(json: JSONObject?, args: JSONArray?, callback: String?) {
        with (editor) {
            isExportRequested = true
            canSave = true
        }
    }
}
