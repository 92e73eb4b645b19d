/*
 * Passes the incoming JSON to the shared background-removal handler with false and the fixed
 * target "background"; args and callback are ignored.
 */
package com.dorderio.app.activity.main

import org.json.JSONArray
import org.json.JSONObject

class DesignEditorActivitySetUpEditorEventListeners42(
    val onBackgroundRemovalFinished: DesignEditorActivitySetUpEditorEventListeners38
) : ((JSONObject?, JSONArray?, String?) -> Unit) {
    override fun invoke(json: JSONObject?, args: JSONArray?, callback: String?) {
        onBackgroundRemovalFinished.handleBackgroundRemovalResult(json, false, "background")
    }
}
