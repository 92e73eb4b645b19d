/*
 * Starts the payment on the given GooglePay when invoked, and logs any Throwable it throws instead
 * of letting it escape.
 */
package com.dorderio.app.utilities

import logging.Logger2 as Logger

class GooglePayPayAction(private val pay: GooglePay) : () -> Unit {
    override fun invoke() {
        try {
            pay.startPayment()
        } catch (e: Throwable) {
            Logger.log(6, e)
        }
    }
}
