/*
 * Reports a license failure on an activity. The onError hook gets the reason, exception and
 * request/response JSON, and a contact-error dialog with a feedback action appears only when that
 * hook is unset or yields null. The callback then receives null.
 */
package com.dorderio.app.utilities

import android.app.Activity
import org.json.JSONObject

class ObtainLicenseError(
    val outer: ObtainLicense,
    val reason: String,
    val e: Exception,
    val addRequestAndResponse: (JSONObject) -> JSONObject?,
    val showFeedback: (String, Throwable) -> Unit
) : (Activity) -> Unit {
    override fun invoke(activity: Activity) {
        (outer.onError?.invoke(activity, reason, e, addRequestAndResponse(JSONObject())) ?:
            activity.showContactErrorDialog(reason, e) { ObtainLicenseErrorFeedback(this@ObtainLicenseError)() })

        outer.callback(activity, null)
    }
}
