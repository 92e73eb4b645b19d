/*
 * Gives the export help dialog one OK button bound to the no-op OkDialogAction.
 */
package com.dorderio.app.activity.main

import android.view.View
import dialog.DialogBuilder

object ExportHelpDialogSetup : (DialogBuilder, View) -> Unit {
    override fun invoke(b: DialogBuilder, v: View) {
        b.positiveButton(android.R.string.ok, OkDialogAction)
    }
}
