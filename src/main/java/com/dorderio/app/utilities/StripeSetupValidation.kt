package com.dorderio.app.utilities

import com.stripe.android.model.SetupIntent
import logging.logWarning
import org.json.JSONObject

/**
 * Has the server charge the plan [product] to the card the user set up with Stripe
 * ([setupIntent]) (`POST payment/gateway/stripe/process`). The server alone grants the plan: the
 * roles are loaded again and the screen closes once the plan is on the account. True when the
 * server took the payment.
 */
internal suspend fun SubscriptionIab.validateOnServer(setupIntent: SetupIntent, product: String?): Boolean {
    val params = JSONObject()
        .put("setup_intent", setupIntent.id)
        .put("product", product)
        .put("reason", reason)
    sourceName?.let { params.put("source", it) }

    processing = true
    val response = Stripe.requestPayment(params)
    processing = false

    if (response == null || response.status >= 300) {
        logWarning("$tagName card set-up of $product refused, status ${response?.status}")
        dismissProgressAndUnlockOrientation()
        activity.toastCheckConnectionOrError()
        return false
    }

    activity.updateUserRoles { updated ->
        dismissProgressAndUnlockOrientation()
        if (updated && hasProAccess) {
            notifyProUnlocked(activity)
            ignoreFinishAndStop()
            activity?.finish()
        }
    }
    return true
}
