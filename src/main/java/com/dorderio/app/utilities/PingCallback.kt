/*
 * Handles a ping response for the base URL from ConfigLoader. It logs the status, with the encoded
 * body unless the status is 200, and stores the current time in preferences on a timeout. It sets
 * no success flag and calls no callback.
 */
package com.dorderio.app.utilities

import api.AnyApiResponse as ApiResponse
import logging.logDebug
import com.dorderio.app.network.encodeForLog
import config.ConfigLoader as UrlRules
import common.Prefs

object PingCallback : (ApiResponse) -> Unit {
    override fun invoke(response: ApiResponse) {
        logDebug("${UrlRules.baseUrl().removePrefix("https://")} ping ${response.statusCode}: ${if (response.statusCode == 200) "success" else response.body.encodeForLog()}")
        if (response.timedOut)
            Prefs.put(Prefs.preferences(), "prefsKeyLastWeBrandTimeout", System.currentTimeMillis())
    }
}
