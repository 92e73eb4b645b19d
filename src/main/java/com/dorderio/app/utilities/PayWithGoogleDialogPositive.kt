/*
 * Dialog handler that passes iab.confirmThen an action, which launches billing for this context's
 * product.
 */
package com.dorderio.app.utilities

import android.content.DialogInterface

class PayWithGoogleDialogPositive(val context: PayWithGoogleContext) : (DialogInterface) -> Unit {
    override fun invoke(dialog: DialogInterface) {
        context.iab.confirmThen(PayWithGoogleConfirmAction(this))
    }
}
