package com.dorderio.app.utilities

import android.content.Context
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import com.dorderio.core.util.showCheckBoxDialog

/**
 * Asks the user to confirm [message] by ticking [checkBoxText] (such as "I have the rights to use
 * these fonts"); with [checkRequired] the OK button works only once the box is ticked. [onConfirm]
 * runs when the user confirms. Null when there is no screen to show the dialog on.
 */
fun Context.confirm(message: String, checkBoxText: String, checkRequired: Boolean, onConfirm: () -> Unit): AlertDialog? {
    var checked = false
    var dialog: AlertDialog? = null

    dialog = showCheckBoxDialog(checkBoxText, message, null, false, { builder, _ ->
        builder.positiveButton(android.R.string.ok) {
            if (!checkRequired || checked)
                onConfirm()
        }
        builder.negativeButton(android.R.string.cancel) {}
    }) { isChecked ->
        checked = isChecked
        dialog?.getButton(DialogInterface.BUTTON_POSITIVE)?.isEnabled = !checkRequired || isChecked
    }

    dialog?.getButton(DialogInterface.BUTTON_POSITIVE)?.isEnabled = !checkRequired
    return dialog
}
