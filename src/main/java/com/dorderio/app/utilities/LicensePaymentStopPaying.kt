/*
 * When invoked, clears the isPaying flag on the given payment.
 */
package com.dorderio.app.utilities

class LicensePaymentStopPaying(private val payment: LicensePayment) : () -> Unit {
    override fun invoke() {
        payment.isPaying = false
    }
}
