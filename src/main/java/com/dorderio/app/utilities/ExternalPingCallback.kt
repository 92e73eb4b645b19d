/*
 * Handles the response to a ping of the external URL. It logs the status, records the time of a
 * timeout in preferences, and writes the result into the shared flag before passing it to the
 * optional callback.
 */
package com.dorderio.app.utilities

import api.AnyApiResponse as ApiResponse
import logging.logDebug
import com.dorderio.app.network.encodeForLog
import common.Prefs
import kotlin.jvm.internal.Ref

class ExternalPingCallback(
    private val externalPingUrl: String,
    private val success: Ref.BooleanRef,
    private val callback: ((Boolean) -> Unit)?
) : (ApiResponse) -> Unit {
    override fun invoke(response: ApiResponse) {
        logDebug("${externalPingUrl.removePrefix("https://")} ping ${response.statusCode}: ${if (response.statusCode == 200) "success" else response.body.encodeForLog()}")
        if (response.timedOut)
            Prefs.put(Prefs.preferences(), "prefsKeyLastExternalTimeout", System.currentTimeMillis())
        // Any status below 300 counts as success, but the log says success only for 200, so a 204
        // logs its encoded body yet sets the flag true.
        success.element = response.statusCode < 300
        callback?.invoke(success.element)
    }
}
