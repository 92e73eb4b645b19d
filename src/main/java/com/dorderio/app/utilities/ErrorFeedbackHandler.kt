/*
 * Opens the owner activity's feedback form when activityRef still yields an activity, filling it
 * with the reason, request and response data, and the stack trace as report text; otherwise it
 * returns null.
 */
package com.dorderio.app.utilities

import logging.stackTraceString as stackTraceOf
import com.dorderio.app.utilities.toReportText as toErrorJson

class ErrorFeedbackHandler(
    val owner: ObtainLicense7,
    val addRequestAndResponse: RequestAndResponse
) : (String, Throwable) -> Unit? {

    override fun invoke(reason: String, e: Throwable) = owner.thisObtainLicense.activityRef.get()?.showFeedbackForm(addFeedbackData = true) {
        it.put("reason", reason)
        addRequestAndResponse(it)
        it.put("error", stackTraceOf(e).toErrorJson())
    }

}
