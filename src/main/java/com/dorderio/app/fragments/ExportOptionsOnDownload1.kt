package com.dorderio.app.fragments

import android.view.View
import dialog.DialogBuilder as a_2
import dialog.b

object ExportOptionsOnDownload1 : Function2<a_2, View, Unit> {
    override fun invoke(
        builder: a_2,
        view: View
    ) {
        // Adds only an OK choice with a no-op handler; view is unused.
        builder.b(android.R.string.ok, ExportOptionsOnDownload11)
    }
}
