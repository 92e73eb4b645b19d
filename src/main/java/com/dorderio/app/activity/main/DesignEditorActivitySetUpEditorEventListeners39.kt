/*
 * Forwards an editor event to the shared background-removal handler, passing the JSON, the flag
 * true and the "id" read from it, which is null when json is null.
 */
package com.dorderio.app.activity.main

import com.dorderio.core.util.optStringNull as optStringNullWithDefaults
import org.json.JSONArray
import org.json.JSONObject

class DesignEditorActivitySetUpEditorEventListeners39(val onBackgroundRemovalFinished: DesignEditorActivitySetUpEditorEventListeners38) : ((JSONObject?, JSONArray?, String?) -> Unit) {
    override fun invoke(json: JSONObject?, args: JSONArray?, callback: String?) {
        onBackgroundRemovalFinished.handleBackgroundRemovalResult(json, true, json?.optStringNullWithDefaults("id"))
    }
}
