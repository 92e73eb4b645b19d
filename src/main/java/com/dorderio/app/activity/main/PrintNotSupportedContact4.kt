/*
 * Dialog callback that ignores its dialog and calls contactForSizeInconsistency on the scope's
 * activity.
 */
package com.dorderio.app.activity.main

import android.content.DialogInterface

class PrintNotSupportedContact4(private val scope: PrintNotSupported4Scope) : (DialogInterface) -> Unit {
    override fun invoke(dialog: DialogInterface) {
        scope.activity.contactForSizeInconsistency()
    }
}
