/*
 * Fetches prices for a model, hides the loading view, and sets the payment price to the monthly
 * USD entry, using 0.0 when it is missing. Only a positive price also selects the model, clears
 * licenses and refreshes. A missing price table, a missing entry or a 0.0 price shows an error
 * toast instead.
 */
package com.dorderio.app.utilities

import android.view.View

import com.dorderio.app.Dorderio
import com.dorderio.core.util.updateVisibility
import com.dorderio.app.utilities.showErrorToast as showError

private class PayModelBlock(private val model: String, private val payment: LicensePayment) {
    suspend operator fun invoke() {
        val prices = Dorderio.paymentRepository().prices(model)

        payment.loadingView()?.updateVisibility(View.GONE)

        if (prices != null) {
            prices["month"]?.get("USD").let { proPrice ->
                payment.setPrice(proPrice ?: 0.0)
                if (proPrice != null && proPrice > 0.0) {
                    payment.setModel(model)
                    payment.clearLicenses()
                    payment.refresh()
                } else
                    payment.activityOrNull?.showError()
            }
        } else
            payment.activityOrNull?.showError()
    }
}
