/*
 * Fills a report object for a marketplace call that failed because of missing licenses. It records
 * a fixed reason, the purchase JSON of each missing license, the request parameters, the raw
 * response and the error's stack trace turned into report text.
 */
package com.dorderio.app.utilities

import com.dorderio.app.model.Licenseable
import logging.Logger2 as Logger
import org.json.JSONArray
import org.json.JSONObject
import com.dorderio.app.utilities.toReportText as errorText

class LicensePaymentMissingLicenseLog(
    private val joParams: JSONObject,
    private val joResponse: Any?,
    private val missingLicenses: List<Licenseable>,
    private val e: Throwable
) : (JSONObject) -> Unit {
    override fun invoke(joData: JSONObject) {
        with(joData) {
            put("reason", "marketplace_api_error_missing_license")
            put("data", JSONArray().apply {
                for (license in missingLicenses)
                    put(license.joPurchase)
            })
            put("request_params", joParams)
            put("response", joResponse)
            put("error", Logger.stackTraceText(e).errorText())
        }
    }
}
