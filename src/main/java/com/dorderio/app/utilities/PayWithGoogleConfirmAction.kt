/*
 * Starts the billing flow for the product held by the positive dialog's context.
 */
package com.dorderio.app.utilities

class PayWithGoogleConfirmAction(private val positive: PayWithGoogleDialogPositive) : () -> Unit {
    override fun invoke() {
        with(positive.context) {
            iab.launchBillingFlow(product)
        }
    }
}
