/*
 * Runs andDo, if given, whatever billing result arrives; a null andDo makes it do nothing.
 */
package com.dorderio.app.utilities

import com.android.billingclient.api.BillingResult as ErrorDialogBuilder

class VerifyExistingPurchaseCallback(private val andDo: (() -> Unit)?) : (ErrorDialogBuilder) -> Unit {

    override fun invoke(errorBuilder: ErrorDialogBuilder) {
        andDo?.invoke()
    }

}
