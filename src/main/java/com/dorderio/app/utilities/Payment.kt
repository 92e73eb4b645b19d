package com.dorderio.app.utilities

import android.view.View
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.util.alert
import org.json.JSONObject

/**
 * A screen taking a payment through the server (`POST payment/gateway/stripe/process`), as the
 * payment helpers see it: [ProcessPaymentHandler] reads the server's answer, and a refusal is
 * shown with [showCommonError] or [showError]. The server decides whether the payment went
 * through ([isValidResult] only reads its answer); nothing is granted on the device.
 */
interface Payment {

    /** The screen paying, for its dialogs. */
    val activity: ToolbarActivity

    /** The progress indicator shown while paying. */
    val progressView: View?

    /** What is paid for, as the success event names it ("cmdNotifyPaymentSuccessful"). */
    val source: String?

    /** Whether the server took the payment and its result is being handled. */
    var processing: Boolean

    /** Whether the server's answer [joResult] to the payment [joParams] confirms it. */
    fun isValidResult(joResult: JSONObject?, joParams: JSONObject): Boolean

    /**
     * Shows the server's [message] in a dialog; a [notLocalized] message (the card processor's own
     * text) can be copied and translated ([ShowCommonErrorDialog]).
     */
    fun showCommonError(message: String, notLocalized: Boolean) {
        processing = false
        activity.alert(message, configure = ShowCommonErrorDialog(this, notLocalized, message))?.show()
    }

    /**
     * The payment failed at [errorSource] ("stripe") with [error]: the user is told, and can contact
     * support with [data] (the request) in the ticket ([ShowErrorFeedback]).
     */
    fun showError(errorSource: String, error: String, data: JSONObject?) {
        processing = false
        activity.showContactErrorDialog(
            reason = "payment_${errorSource}_error",
            error = Exception("$errorSource: $error"),
            additionalMessage = error,
            onContactClick = ShowErrorFeedback(this, data, errorSource, error)
        )
    }
}
