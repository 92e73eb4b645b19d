/*
 * Records an export request by setting the activity's isExportRequested flag; the payload is
 * ignored.
 */
package com.dorderio.app.activity.main

import org.json.JSONArray
import org.json.JSONObject

class DesignEditorActivitySetUpEditorEventListeners5(val editor: DesignEditorActivity) : ((JSONObject?, JSONArray?, String?) -> Unit) {
    override fun invoke(json: JSONObject?, args: JSONArray?, callback: String?) {
        editor.isExportRequested = true
    }
}
