/*
 * Chooses the outcome once user roles are refreshed, and every branch ends by calling the license
 * callback with null. A false refresh result shows the generic processing toast. If hasProAccess
 * is still true, an error is logged and the onError hook or contact dialog runs. Otherwise the
 * failure is logged as a warning and a no-subscriptions toast is shown.
 */
package com.dorderio.app.utilities

import android.app.Activity
import com.dorderio.core.util.iToast as showContextToastRes
import com.dorderio.flyers.R
import com.dorderio.app.utilities.hasProAccess as isProUser
import logging.Logger2
import org.json.JSONObject

class ObtainLicenseSubscribedHandler(
    val owner: ObtainLicenseSubscribed,
    val activity: Activity
) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) {
        if (!it) {
            activity.toastRequestProcessingError()
            owner.outer.callback(activity, null)
        } else if (isProUser) {
            // Example: a null licenseContentType with endpoint "x" gives
            // "use_paid_image_x_despite_subscription".
            val reason = "use_paid_${owner.outer.licenseContentType ?: "image"}_${owner.response.endpoint}_despite_subscription"
            val e = Exception("payment/gateway/stripe/process failed while subscribed with ${owner.response.endpoint} - ${owner.response.json} ### params ${owner.outer.joParams}")
            Logger2.logError(e)

            (owner.outer.onError?.invoke(activity, reason, e, owner.addRequestAndResponse(JSONObject())) ?:
                activity.showContactErrorDialog(reason, e) { ObtainLicenseSubscribedFeedback(this@ObtainLicenseSubscribedHandler, reason, e)() })

            owner.outer.callback(activity, null)
        } else {
            Logger2.logWarning(Exception("payment/gateway/stripe/process failed (because ROLE_PRO was revoked) with ${owner.response.endpoint} - ${owner.response.json} ### params ${owner.outer.joParams}"))
            activity.showContextToastRes(R.string.you_have_no_active_subscriptions)

            owner.outer.callback(activity, null)
        }
    }
}
