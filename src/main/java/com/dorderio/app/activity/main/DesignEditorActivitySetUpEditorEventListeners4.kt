/*
 * Handles an editor event by asking the activity to fetch its current page with true, ignoring
 * every event argument.
 */
package com.dorderio.app.activity.main

import org.json.JSONArray
import org.json.JSONObject

class DesignEditorActivitySetUpEditorEventListeners4(val editor: DesignEditorActivity) : ((JSONObject?, JSONArray?, String?) -> Unit) {
    override fun invoke(json: JSONObject?, args: JSONArray?, callback: String?) {
        editor.fetchCurrentPage(true)
    }
}
