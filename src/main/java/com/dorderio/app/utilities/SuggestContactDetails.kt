/*
 * Writes the given reason into a JSON object under the key "reason".
 */
package com.dorderio.app.utilities

import org.json.JSONObject

class SuggestContactDetails(val reason: String) : (JSONObject) -> Unit {
    override fun invoke(json: JSONObject) {
        with(json) {
            put("reason", reason)
        }
    }
}
