/*
 * Decides what happens after a purchase response for a license payment. On a retry where the
 * active company already has the payment's product key paid for, it zeroes the price, clears
 * licenses, refreshes and finishes the purchase as successful. Otherwise it ends the loading state
 * and lets verifyRoles either resume the payment with the stored response and params, or show a
 * retry dialog.
 */
package com.dorderio.app.utilities

import android.content.DialogInterface
import android.view.View

import api.ApiResponse as Response
import com.dorderio.app.utilities.test.feedback
import com.dorderio.app.utilities.test.upgrade
import resources.getString as formatStringRes
import resources.getString as stringRes
import dialog.DialogBuilder as AlertBuilder
import logging.Logger2 as ErrorReporter
import com.dorderio.core.util.alert
import com.dorderio.core.util.withTestKeys as testKeys
import com.dorderio.core.util.updateVisibility
import com.dorderio.flyers.R

import org.json.JSONObject
import com.dorderio.app.utilities.activeCompany as currentCompany
import config.AppInfo as ImageCounts

private class OnPaidHandler(
    private val payment: LicensePayment,
    private val joResponse: JSONObject,
    private val joParams: JSONObject
) {
    suspend fun handlePurchaseResponse(response: Response<*>, retrying: Boolean) {
        // The `== true` check treats a missing company as unpaid, so the flow falls through to the
        // role check.
        if (retrying && currentCompany()?.isPaidFor(payment.productKey()) == true) {
            payment.apply {
                setPrice(0.0)
                clearLicenses()
                refresh()
                finishPurchase(true)
            }
        } else {
            payment.apply {
                setLoading(false)
                loadingView()?.updateVisibility(View.GONE)

                // Resumes the payment once the roles are confirmed, otherwise offers a retry
                verifyRoles(activityOrNull, response.success, {
                    this@OnPaidHandler.resumePayment(this@OnPaidHandler.payment, this@OnPaidHandler.joResponse, this@OnPaidHandler.joParams)
                }) {
                    // The `it` value is the cancelable flag from verifyRoles, and showRetryDialog
                    // shows nothing when it is false.
                    this@OnPaidHandler.showRetryDialog(this@OnPaidHandler.payment, this@OnPaidHandler.joResponse, this@OnPaidHandler.joParams, response, it)
                }
            }
        }
    }

    private fun resumePayment(payment: LicensePayment, joResponse: JSONObject, joParams: JSONObject) {
        payment.resumeAfterPurchase(joResponse, joParams)
    }

    private fun showRetryDialog(payment: LicensePayment, joResponse: JSONObject, joParams: JSONObject, response: Response<*>, cancelable: Boolean) {
        if (cancelable)
            // No dialog appears once the activity is gone. Test keys tag the retry and contact
            // buttons.
            payment.activityOrNull?.alert(
                formatStringRes(R.string.something_went_wrong_please_contact_s, stringRes(R.string.premium_at_app_com))
            ) { buildErrorDialog(payment, joResponse, joParams, response, this) }
                .testKeys(upgrade.button.retry.key, negative = feedback.button.contact.key)
    }

    private fun buildErrorDialog(payment: LicensePayment, joResponse: JSONObject, joParams: JSONObject, response: Response<*>, builder: AlertBuilder) {
        // Retry reuses the same response and params, so it resumes exactly like the success path,
        // and the dialog handle is ignored.
        builder.positiveButton(R.string.retry) { resumePayment(payment, joResponse, joParams, it) }
        builder.negativeButton(formatStringRes(R.string.contact_s, ImageCounts.supportContact())) { sendPurchaseFeedback(payment, response, it) }
    }

    private fun resumePayment(payment: LicensePayment, joResponse: JSONObject, joParams: JSONObject, di: DialogInterface) {
        payment.resumeAfterPurchase(joResponse, joParams)
    }

    private fun sendPurchaseFeedback(payment: LicensePayment, response: Response<*>, di: DialogInterface) {
        ErrorReporter.log("Stripe subscription purchase failed, sending feedback")

        // Logs are attached to the support request, and the callback adds the roles call's status
        // and result to its JSON.
        payment.activityOrNull?.contactSupport(Support.PURCHASE, attachLogs = true) { addRolesInfo(response, it) }
    }

    private fun addRolesInfo(response: Response<*>, json: JSONObject) {
        json.put("roles_http_status", response.code)

        val body = response.body
        // Stores the roles array if the body is a JSON object holding one, the whole object if
        // not, and otherwise the body's string form, or null without a body.
        json.put("roles_http_result", if (body is JSONObject) body.optJSONArray("roles") ?: body else body?.toString())
    }
}
