/*
 * Refreshes the user's roles through updateUserRoles and hands the reported Boolean, with this
 * object and the activity, to ObtainLicenseSubscribedHandler.
 */
package com.dorderio.app.utilities

import android.app.Activity
import api.ApiResponse
import org.json.JSONObject

class ObtainLicenseSubscribed(
    val outer: ObtainLicense,
    val response: ApiResponse<*>,
    val addRequestAndResponse: (JSONObject) -> JSONObject?,
    val showFeedback: (String, Throwable) -> Unit
) : (Activity) -> Unit {
    override fun invoke(activity: Activity) {
        activity.updateUserRoles { ObtainLicenseSubscribedHandler(this@ObtainLicenseSubscribed, activity)(it) }
    }
}
