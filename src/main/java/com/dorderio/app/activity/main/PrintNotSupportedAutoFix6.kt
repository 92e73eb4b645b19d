/*
 * Dialog callback that sets the scope's shared autofixing flag to true before asking the activity
 * to auto-fix the unsupported selected pages.
 */
package com.dorderio.app.activity.main

import android.content.DialogInterface

class PrintNotSupportedAutoFix6(private val scope: PrintNotSupported6Scope) : (DialogInterface) -> Unit {
    override fun invoke(dialog: DialogInterface) {
        scope.autofixing.element = true
        scope.activity.autoFixForPrint(scope.unsupportedSelectedPages)
    }
}
