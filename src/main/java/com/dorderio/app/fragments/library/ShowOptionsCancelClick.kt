/*
 * No-op callback for the cancel button of the removal confirmation dialog.
 */
package com.dorderio.app.fragments.library

import android.content.DialogInterface

object ShowOptionsCancelClick : (DialogInterface) -> Unit {
    override fun invoke(dialogInterface: DialogInterface) {}
}
