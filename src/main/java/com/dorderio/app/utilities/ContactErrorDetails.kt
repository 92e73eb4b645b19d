/*
 * Writes an error report's fields into a JSON object. The reason is always added. The error's
 * stack trace, formatted for the report, is added only when an error is present.
 */
package com.dorderio.app.utilities

import org.json.JSONObject
import com.dorderio.app.utilities.toReportText as formatForReport
import logging.Logger2

class ContactErrorDetails(val reason: String, val error: Throwable?) : (JSONObject) -> Unit {
    override fun invoke(json: JSONObject) {
        with(json) {
            put("reason", reason)
            error?.let { put("error", Logger2.stackTraceText(it).formatForReport()) }
        }
    }
}
