/*
 * Gives an alert builder an OK button that uses StripeDismissListener as its click handler.
 */
package com.dorderio.app.utilities

import org.jetbrains.anko.AlertBuilder

object StripeDialogSetup : (AlertBuilder<*>) -> Unit {
    override fun invoke(it: AlertBuilder<*>) {
        it.positiveButton(android.R.string.ok, StripeDismissListener)
    }
}
