/*
 * Passes the incoming JSON to the shared background-removal handler with true and the fixed target
 * "background", ignoring any id in the payload.
 */
package com.dorderio.app.activity.main

import org.json.JSONArray
import org.json.JSONObject

class DesignEditorActivitySetUpEditorEventListeners41(
    val onBackgroundRemovalFinished: DesignEditorActivitySetUpEditorEventListeners38
) : ((JSONObject?, JSONArray?, String?) -> Unit) {
    override fun invoke(json: JSONObject?, args: JSONArray?, callback: String?) {
        onBackgroundRemovalFinished.handleBackgroundRemovalResult(json, true, "background")
    }
}
