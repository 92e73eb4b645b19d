package com.dorderio.app.utilities

/**
 * OK is paired with StripeDismissListener, whose body is empty.
 */
object StripeDialogSetup : (c7.a<*>) -> Unit {
    override fun invoke(it: c7.a<*>) {
        it.b(android.R.string.ok, StripeDismissListener)
    }
}
