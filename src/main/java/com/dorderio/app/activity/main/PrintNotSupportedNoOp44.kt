/*
 * Dialog callback whose invocation has no effect and ignores the dialog.
 */
package com.dorderio.app.activity.main

import android.content.DialogInterface

object PrintNotSupportedNoOp44 : (DialogInterface) -> Unit {
    override fun invoke(dialog: DialogInterface) {
        // Do nothing
    }
}
