/*
 * On cancellation, shows the request-processing error toast and passes null assets to the owner's
 * callback.
 */
package com.dorderio.app.utilities

import android.app.Activity

class ObtainLicense7Cancelled(
    val step: ObtainLicense7Response
) : (Activity) -> Unit {

    override fun invoke(activity: Activity) {
        activity.toastRequestProcessingError()
        step.owner.callback(activity, null)
    }
}
