/*
 * A cancel button handler that takes no action on the dialog.
 */
package com.dorderio.app.fragments.editor

import android.content.DialogInterface

object VideoPartsOnPartDelete3Cancel : (DialogInterface) -> Unit {
    override fun invoke(dialog: DialogInterface) {}
}
