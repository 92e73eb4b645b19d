/*
 * Mutates the receipt in place, setting reason to payment_issue and storing the context's error
 * message.
 */
package com.dorderio.app.utilities

import org.json.JSONObject

class StripeErrorJsonUpdater(private val context: ValidateReceiptContext) : (JSONObject) -> Unit {
    override fun invoke(receipt: JSONObject) {
        receipt
            .put("reason", "payment_issue")
            .put("stripe_error", context.e.message)
    }
}
