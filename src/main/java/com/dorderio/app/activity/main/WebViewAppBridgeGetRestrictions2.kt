/*
 * Wraps the result string in a JSONObject for callback; malformed input throws JSONException.
 */
package com.dorderio.app.activity.main

import org.json.JSONObject

internal class WebViewAppBridgeGetRestrictions2(val callback: (JSONObject?) -> Unit) : (String) -> Unit {
    override fun invoke(result: String) {
        callback.invoke(JSONObject(result))
    }
}
