/*
 * Loads the country currency before applying the payment method, then runs the optional callback.
 */
package com.dorderio.app.utilities

import com.dorderio.app.model.PaymentMethod

internal suspend fun SubscriptionIab.setPaymentMethodAndNotify(paymentMethod: PaymentMethod, andDo: (() -> Unit)?) {
    loadCountryCurrency()
    applyPaymentMethod(paymentMethod)
    andDo?.invoke()
}
