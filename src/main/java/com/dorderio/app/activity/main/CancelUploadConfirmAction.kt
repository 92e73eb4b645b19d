/*
 * Handles choosing cancel in the upload cancel-or-wait dialog. It sets the shared cancelled flag,
 * posts an upload-cancel event and deletes the remaining active elements. It then reselects one of
 * them in the web view, resets the active list and toolbar, and finally calls the parent's
 * onCancel.
 */
package com.dorderio.app.activity.main

import android.content.DialogInterface
import android.webkit.WebView
import com.dorderio.app.model.Event
import com.dorderio.flyers.R
import o.callJsFunction
import logging.Logger2

class CancelUploadConfirmAction(private val parent: CancelUploadDialogState) : (DialogInterface) -> Unit {
    override fun invoke(dialog: DialogInterface) {
        parent.apply {
            cancelled.element = true
            Logger2.debug("${editor.activeFunctions.joinToString()}: Cancel or wait? Chose cancel")

            Event("cmdPhotoUploadCancel").post(0)

            // Removing deletingIds before toSelect is picked keeps those ids out of both the
            // reselection and the deletion loop.
            editor.activeFunctions.removeAll(deletingIds)

            val toSelect = editor.activeFunctions.firstOrNull()

            if (toSelect != null)
                editor.isLayersVisible = true

            editor.activeFunctions.forEach { editor.deleteElement(it) }

            if (toSelect != null)
                editor.findViewById<WebView>(R.id.webView)?.callJsFunction("select", toSelect)

            editor.activeFunctions.clear()

            editor.hideProgress()
            editor.updateToolbarButtons()

            onCancel()
        }
    }
}
