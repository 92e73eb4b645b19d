/*
 * Callback that opens the activity's feedback form and fills in details of a print-order response
 * that could not be parsed: the reason embeds the status (for example, 422 gives print_order_422),
 * and the form also gets the request parameters and a described, never-thrown exception.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.utilities.formatError
import com.dorderio.app.utilities.showFeedbackForm
import logging.Logger2
import api.AnyApiResponse as ApiResponse

class RequestOrderParseError(
    private val scope: RequestOrder2Scope,
    private val response: ApiResponse
) : () -> Unit {
    override fun invoke() {
        scope.activity.showFeedbackForm { joData ->
            joData.put("reason", "print_order_${response.status}")
            joData.put("request_params", scope.joParams)
            joData.put("http_status", response.status)
            // The http_result key is added only when the response has a non-null result.
            response.result?.let { joData.put("http_result", it) }
            joData.put(
                "error",
                formatError(Logger2.describe(Exception("Unable to parse print order on ${response.status}")))
            )
        }
    }
}
