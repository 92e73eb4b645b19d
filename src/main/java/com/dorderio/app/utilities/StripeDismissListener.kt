/*
 * An empty dialog handler, so pressing OK runs no extra action.
 */
package com.dorderio.app.utilities

import android.content.DialogInterface

object StripeDismissListener : (DialogInterface) -> Unit {
    override fun invoke(dialog: DialogInterface) {
    }
}
