/*
 * Reports a failed license request by offering it to owner.onError first. If that returns null or
 * is absent, a contact-error dialog offering feedback is shown. The callback gets null in both
 * cases.
 */
package com.dorderio.app.utilities

import android.app.Activity
import org.json.JSONObject

class ObtainLicense7Failure(
    val step: ObtainLicense7Response,
    val reason: String,
    val e: Exception
) : (Activity) -> Unit {

    override fun invoke(activity: Activity) {
        if (step.owner.onError?.invoke(activity, reason, e, step.addRequestAndResponse(JSONObject())) != null)
            step.owner.callback(activity, null)
        else
            activity.showContactErrorDialog(reason, e) { step.showFeedback(reason, e) }.also {
                step.owner.callback(activity, null)
            }
    }
}
