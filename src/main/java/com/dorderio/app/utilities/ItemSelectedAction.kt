/*
 * Maps a chosen list position to the PaymentMethod with that ordinal and selects it on iab.
 */
package com.dorderio.app.utilities

import com.dorderio.app.model.PaymentMethod

class ItemSelectedAction(val iab: CreditsIab, val position: Int) : () -> Unit {
    override fun invoke() {
        iab.selectPaymentMethod(PaymentMethod.values()[position])
    }
}
