/*
 * Shows the request-processing error toast, then completes the license callback with null.
 */
package com.dorderio.app.utilities

import android.app.Activity

class ObtainLicenseRequestError(
    val outer: ObtainLicense
) : (Activity) -> Unit {
    override fun invoke(activity: Activity) {
        activity.toastRequestProcessingError()

        outer.callback(activity, null)
    }
}
