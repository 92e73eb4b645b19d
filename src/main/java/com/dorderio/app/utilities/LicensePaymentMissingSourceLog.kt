/*
 * Fills a report object for a marketplace call that failed for a missing source, with a fixed
 * reason, the request parameters, the raw response and the error's stack trace as report text.
 */
package com.dorderio.app.utilities

import logging.Logger2 as Logger
import org.json.JSONObject
import com.dorderio.app.utilities.toReportText as errorText

class LicensePaymentMissingSourceLog(
    private val joParams: JSONObject,
    private val joResponse: Any?,
    private val e: Throwable
) : (JSONObject) -> Unit {
    override fun invoke(joData: JSONObject) {
        with(joData) {
            put("reason", "marketplace_api_error_missing_source")
            put("request_params", joParams)
            put("response", joResponse)
            put("error", Logger.stackTraceText(e).errorText())
        }
    }
}
