/*
 * Cancel handler that ignores the press and changes no state.
 */
package com.dorderio.app.fragments

import android.content.DialogInterface

object ExportOptionsShare23 : Function1<
    DialogInterface, Unit
    > {
    override fun invoke(dialog: DialogInterface) {
    }
}
