/*
 * Turns a companies API response into one call to the completion callback with a success flag, the
 * status code and a companies array or null. 404 is the only code whose outcome depends on
 * sharedWorkspace.
 */
package com.dorderio.app.utilities

import api.AnyApiResponse as ApiResponse
import logging.logDebug
import logging.logException
import org.json.JSONArray
import config.ConfigLoader as ApiHeaders

class CompaniesResponseHandler(
    private val sharedWorkspace: Boolean,
    private val completion: (success: Boolean, apiCode: Int, companies: JSONArray?) -> Unit,
    private val endpoint: String
) : (ApiResponse) -> Unit {

    override fun invoke(companies: ApiResponse) {
        logDebug("companies: $companies")

        when (companies.code) {
            200, 204 -> {
                // The body is cast as nullable because a 204 response carries no body.
                completion.invoke(true, companies.code, processCompaniesJson(companies.body as JSONArray?, sharedWorkspace))
            }
            404 -> {
                if (sharedWorkspace) {
                    completion.invoke(false, companies.code, null)
                } else {
                    // Reported, but handled as an empty list of companies
                    logException(Exception("404 for ${ApiHeaders.ConfigLoader.host}$endpoint"))
                    completion.invoke(true, companies.code, processCompaniesJson(JSONArray(), false))
                }
            }
            else -> completion.invoke(false, companies.code, null)
        }
    }
}
