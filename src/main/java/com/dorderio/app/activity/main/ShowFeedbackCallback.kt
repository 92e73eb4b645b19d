/*
 * Callback that fills a given JSONObject with feedback data: joData's entries first, then an
 * optional reason and a formatted error.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.utilities.formatError
import org.json.JSONObject

class ShowFeedbackCallback(
    private val joData: JSONObject?,
    private val reason: String?,
    private val error: String?
) : (JSONObject) -> Unit {
    override fun invoke(jo: JSONObject) {
        joData?.keys()?.forEach { key ->
            jo.put(key, joData[key])
        }

        // These puts run after the copy, so they override any joData entries named reason or
        // error.
        reason?.let { jo.put("reason", it) }
        error?.let { jo.put("error", formatError(it)) }
    }
}
