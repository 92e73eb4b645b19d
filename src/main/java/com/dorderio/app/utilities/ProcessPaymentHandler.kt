/*
 * Handles the server's reply to a process-payment request by hiding the progress view, then either
 * posting a payment-success event or choosing an error path from the status and the shape of the
 * content. On success it also refreshes credits when paying with credits. Error branches are tried
 * in order, so a 400 with a non-blank string body wins over a JSON message, which wins over a
 * plain string. Only the checkOnline branch and the final branch reset processing to false; the
 * others leave it as it was.
 */
package com.dorderio.app.utilities

import android.view.View
import resources.getString
import com.dorderio.app.model.Event
import com.dorderio.app.model.PaymentMethod
import com.dorderio.core.util.setProgressVisibility
import com.dorderio.flyers.R
import logging.logError
import logging.logInfo
import org.json.JSONObject
import api.AnyApiResponse as ApiResponse

class ProcessPaymentHandler(
        private val payment: Payment,
        private val joParams: JSONObject,
        private val payingWithCredits: Boolean,
        private val method: PaymentMethod,
        private val sourceOrToken: String
) : (ApiResponse) -> Unit {
    override fun invoke(response: ApiResponse) {
        // Hidden first, so every reply, success or failure, clears the progress view.
        payment.progressView?.setProgressVisibility(View.GONE)

        // Success needs a status below 300 and a result that isValidResult accepts for these
        // params; a body that is not JSON reaches it as null.
        if (response.code < 300 && payment.isValidResult(response.content as? JSONObject, joParams)) {
            logInfo("jsonResult: ${response.content}")

            payment.processing = true
            Event("cmdNotifyPaymentSuccessful", payment.source, response.code, joParams.toString(), response.content).post(0L)

            if (payingWithCredits)
                payment.activity?.let {
                    updateCredits(it)
                }
        } else {
            if (response.offline)
                payment.showCommonError(getString(R.string.please_check_your_connection), false)
            else if (response.code == 400 && (response.content as? String)?.replace("\"", "")?.isNotEmpty() == true) {
                logError(Exception("Process $method payment failed for $sourceOrToken, status ${response.code} ${response.content}"))
                payment.showCommonError((response.content as String).removeSurrounding("\""), true)
            } else if (response.content is JSONObject && (response.content as JSONObject).has("message")) {
                logError(Exception("Process $method payment failed for $sourceOrToken, status ${response.code} ${response.content}"))
                val message: String = (response.content as JSONObject).getString("message")
                // A 400 message is shown as a common error marked not localized; other statuses go
                // through showError under the stripe source with the params.
                if (response.code == 400)
                    payment.showCommonError(message, true)
                else
                    payment.showError("stripe", message, joParams)
            } else if (response.content is String) {
                logError(Exception("Process $method payment failed for $sourceOrToken, status ${response.code} ${response.content}"))
                payment.showError("stripe", (response.content as String).removeSurrounding("\""), joParams)
            } else if (!payment.activity.checkOnline()) {
                logError(Exception("Process $method payment failed for $sourceOrToken, status ${response.code} ${response.content}"))

                payment.processing = false

                payment.activity?.showContactErrorDialog(onContactSupport = {
                    payment.activity?.showFeedbackForm(Support.PURCHASE, includeDetails = true) { joData ->
                        joData.put("reason", "payment_issue").put("data", joParams).put("http_status", response.code)
                        val content = response.content
                        if (content is JSONObject)
                            joData.put("response", content)
                    }
                })
            } else
                payment.processing = false
        }
    }
}
