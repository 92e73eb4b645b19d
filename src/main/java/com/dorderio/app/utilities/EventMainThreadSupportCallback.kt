/*
 * Flags a payment issue on iab. Then fills the support form's JSON in place with the reason, the
 * purchase JSON and the HTTP status.
 */
package com.dorderio.app.utilities

import org.json.JSONObject

class EventMainThreadSupportCallback(val action: EventMainThreadSupportAction) : (JSONObject) -> Unit {
    override fun invoke(json: JSONObject) {
        val event = action.context.event

        action.context.iab.onPaymentIssue()

        json.put("reason", "payment_issue_missing_credits")
            .put("purchase_json", event.purchaseJson)
            .put("http_status", event.httpStatus).apply {
                // Nests a JSONObject result directly; any other value is put as its string.
                when (val e = event.result) {
                    is JSONObject -> put("http_result", e)
                    else -> put("http_result", e?.toString())
                }
            }
    }
}
