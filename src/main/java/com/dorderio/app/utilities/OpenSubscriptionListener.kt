/*
 * Dialog listener that ignores the dialog it receives and passes the captured context and product
 * to openSubscriptionInStore.
 */
package com.dorderio.app.utilities

import android.content.Context
import android.content.DialogInterface

class OpenSubscriptionListener(private val context: Context, private val product: String) : (DialogInterface) -> Unit {
    override fun invoke(it: DialogInterface) {
        openSubscriptionInStore(context, product)
    }
}
