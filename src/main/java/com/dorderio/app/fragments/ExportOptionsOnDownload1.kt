/*
 * Dialog setup that adds only an OK positive button whose handler does nothing. The view argument
 * is ignored.
 */
package com.dorderio.app.fragments

import android.view.View
import dialog.DialogBuilder

object ExportOptionsOnDownload1 : Function2<DialogBuilder, View, Unit> {
    override fun invoke(
        builder: DialogBuilder,
        view: View
    ) {
        builder.positiveButton(android.R.string.ok, ExportOptionsOnDownload11)
    }
}
