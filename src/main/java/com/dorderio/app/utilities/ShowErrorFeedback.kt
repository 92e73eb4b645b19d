/*
 * Opens the purchase feedback form with details, tagged as a payment issue, adding the data when
 * present.
 */
package com.dorderio.app.utilities

import org.json.JSONObject

class ShowErrorFeedback(
        private val payment: Payment,
        private val data: JSONObject?,
        private val errorSource: String,
        private val error: String
) : () -> Unit {
    override fun invoke() {
        payment.activity?.showFeedbackForm(Support.PURCHASE, includeDetails = true) { json ->
            json.put("reason", "payment_issue")
            if (data != null)
                json.put("data", data)
            // The key is built from errorSource, e.g. "stripe" gives stripe_error.
            json.put("${errorSource}_error", error)
        }
    }
}
