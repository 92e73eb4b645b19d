@file:JvmName("UsageKt")
@file:JvmMultifileClass

package com.dorderio.app.utilities

import android.content.Context
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import com.dorderio.core.util.alert
import com.dorderio.core.util.showWithContentDescriptions

/**
 * Shows an error to the user in a dialog with an OK button: [message], else the string
 * [messageRes]. [onDismiss] runs when the dialog closes, however it is closed. Null when the
 * dialog could not be shown.
 */
fun Context.showErrorMessage(
    @StringRes messageRes: Int = 0,
    message: CharSequence? = null,
    onDismiss: (() -> Unit)? = null
): AlertDialog? {
    val text = message ?: getString(messageRes)
    return alert(text) { positiveButton(android.R.string.ok) {} }.showWithContentDescriptions()?.apply {
        if (onDismiss != null)
            setOnDismissListener { onDismiss() }
    }
}
