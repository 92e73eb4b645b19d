/*
 * Cancel-button handler that ignores the dialog and does nothing.
 */
package com.dorderio.app.utilities

import android.content.DialogInterface

object ContactErrorCancelClick : (DialogInterface) -> Unit {
    override operator fun invoke(ignore: DialogInterface) {}
}
