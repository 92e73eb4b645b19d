/*
 * Marks an export as requested and allows saving by setting both isExportRequested and canSave;
 * the payload is ignored.
 */
package com.dorderio.app.activity.main

import org.json.JSONArray
import org.json.JSONObject

class DesignEditorActivitySetUpEditorEventListeners6(val editor: DesignEditorActivity) : ((JSONObject?, JSONArray?, String?) -> Unit) {
    override fun invoke(json: JSONObject?, args: JSONArray?, callback: String?) {
        with (editor) {
            isExportRequested = true
            canSave = true
        }
    }
}
