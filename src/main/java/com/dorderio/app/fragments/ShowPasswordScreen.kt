/*
 * Opens the PDF password activity for a status, passing its item and its file action's ordinal; a
 * null fileAction throws.
 */
package com.dorderio.app.fragments

import android.app.Activity
import com.dorderio.app.activity.PdfPasswordActivity
import com.dorderio.app.model.PdfImportStatus
import org.jetbrains.anko.startActivity

class ShowPasswordScreen(private val status: PdfImportStatus) : (Activity) -> Unit {
    override fun invoke(activity: Activity) {
        activity.startActivity<PdfPasswordActivity>(
            "item" to status.item,
            "index" to status.fileAction!!.ordinal
        )
    }
}
