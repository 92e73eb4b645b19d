/*
 * Handler for the later button; it ignores the dialog and does nothing.
 */
package com.dorderio.app.utilities

import android.content.DialogInterface

object CheckUpdateLaterClick : (DialogInterface) -> Unit {
    override operator fun invoke(ignore: DialogInterface) {}
}
