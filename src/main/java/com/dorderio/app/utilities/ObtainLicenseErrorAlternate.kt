/*
 * Reports a license failure like ObtainLicenseError. The onError hook gets the reason, exception
 * and request/response JSON, and the contact-error dialog's feedback action goes through
 * ObtainLicenseErrorAlternateFeedback when the hook is unset or yields null. The callback then
 * receives null.
 */
package com.dorderio.app.utilities

import android.app.Activity
import org.json.JSONObject

class ObtainLicenseErrorAlternate(
    val outer: ObtainLicense,
    val reason: String,
    val e: Exception,
    val addRequestAndResponse: (JSONObject) -> JSONObject?,
    val showFeedback: (String, Throwable) -> Unit
) : (Activity) -> Unit {
    override fun invoke(activity: Activity) {
        (outer.onError?.invoke(activity, reason, e, addRequestAndResponse(JSONObject())) ?:
            activity.showContactErrorDialog(reason, e) { ObtainLicenseErrorAlternateFeedback(this@ObtainLicenseErrorAlternate)() })

        outer.callback(activity, null)
    }
}
