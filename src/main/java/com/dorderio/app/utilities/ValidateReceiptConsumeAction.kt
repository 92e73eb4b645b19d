/*
 * Reports the missing-credits payment issue for the purchase, passing the callback's API response
 * JSON and HTTP status.
 */
package com.dorderio.app.utilities

class ValidateReceiptConsumeAction(private val callback: ValidateReceiptCreditsCallback) : () -> Unit {
    override fun invoke() {
        with(callback.context) {
            iab.reportIssue(purchase, "payment_issue_missing_credits", callback.response.purchaseJson, callback.response.httpStatus)
        }
    }
}
