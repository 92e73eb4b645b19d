/*
 * Button handler that takes the dialog and performs no action.
 */
package com.dorderio.app.fragments

import android.content.DialogInterface

object ExportOptionsOnDownload11 : Function1<DialogInterface, Unit> {
    override fun invoke(dialog: DialogInterface) {
    }
}
