/*
 * Handles a tap on the pay control. When any license costs credits, it shows loading and progress,
 * then starts both a reload of the user's licensed assets and a credit fetch. Only after both
 * callbacks have reported does it show an error or pay for those credit licenses. With no
 * credit-based licenses it pays at once.
 */
package com.dorderio.app.utilities

import android.view.View
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.core.util.setProgressVisibility

class LicensePaymentClickListener(private val payment: LicensePayment) : View.OnClickListener {
    override fun onClick(view: View) {
        // Taps are ignored while the payment is not payable.
        if (!payment.isPayable) return

        val paymentMethod = payment.paymentMethod
        val creditBasedLicenses = payment.licenses.filter { it.requiredCredits > 0 }
        if (creditBasedLicenses.isNotEmpty()) {
            payment.setLoading(true)
            payment.progressView?.setProgressVisibility(View.VISIBLE)

            // Both callbacks capture these flags; error is set when the asset load reports false
            // or the credit comes back null.
            var creditLoaded = false
            var licensesLoaded = false
            var error = false

            // Proceeds only once both the credit and the user's licenses have been loaded
            fun checkCompletion() {
                // Whichever callback arrives second decides the outcome, and an error from either
                // load cancels the payment and clears loading.
                if (creditLoaded && licensesLoaded) {
                    payment.progressView?.setProgressVisibility(View.GONE)

                    if (error) {
                        payment.setLoading(false)
                        payment.activity.toastRequestProcessingError()
                    } else {
                        payment.payWithMethod(paymentMethod, creditBasedLicenses)
                    }
                }
            }

            if (!licensesLoaded) {
                BrandKitContext.USER_ASSETS.loadAssets(payment.activity, true) {
                    if (!it) error = true
                    licensesLoaded = true
                    checkCompletion()
                }
            }

            payment.activity?.fetchCredit {
                if (it == null) error = true
                creditLoaded = true
                checkCompletion()
            }
        } else {
            payment.payWithMethod(paymentMethod, creditBasedLicenses)
        }
    }
}
