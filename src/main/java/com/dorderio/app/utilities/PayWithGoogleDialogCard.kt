/*
 * Dialog handler that switches iab to card payment, then starts buying the product from the same
 * context.
 */
package com.dorderio.app.utilities

import android.content.DialogInterface

import com.dorderio.app.model.PaymentMethod

class PayWithGoogleDialogCard(private val context: PayWithGoogleContext) : (DialogInterface) -> Unit {
    override fun invoke(dialog: DialogInterface) {
        context.iab.setPaymentMethod(PaymentMethod.CARD)
        context.iab.buy(context.product)
    }
}
