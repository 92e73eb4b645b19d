/*
 * Reacts to a selection change reported with an optional element string. It either restores the
 * print-step controls or closes an open panel, then reloads that element's layer and refreshes the
 * element actions.
 */
package com.dorderio.app.activity.main

import android.view.View
import android.webkit.WebView
import o.sendCommand
import com.dorderio.core.view.ImageView
import com.dorderio.core.view.TextView
import com.dorderio.flyers.R
import kotlin.jvm.internal.Lambda

class ElementSelectedListener(private val activity: DesignEditorActivity) : Lambda<Unit>(1), Function1<String?, Unit> {
    override fun invoke(p1: String?) {
        activity.isSecondaryToolsVisible = false

        // Only while picking layers, with bleed shown, at the IMAGES print step. The cancel button
        // goes back to a back arrow and the skip and action controls reappear.
        if (activity.isLayersPickerShown && activity.bleedShown && activity.printStep == DesignEditorActivity.PrintStep.IMAGES) {
            activity.findViewById<ImageView>(R.id.bCancel).setImageResource(R.drawable.ic_keyboard_arrow_start_24dp)
            activity.findViewById<TextView>(R.id.tvCancel).setText(R.string.back)
            activity.updatePageDescription()
            activity.findViewById<android.widget.ImageView>(R.id.bEditorActionSkip).visibility = View.VISIBLE
            activity.actionsLayout?.visibility = View.VISIBLE
            activity.setPrintStatus(activity.awaitingBoolean)
        } else if (activity.hasOpenPanel()) {
            // Closing the panel can lose the selection in the web view, so the string is sent
            // again as a select command.
            activity.closeOpenPanel()

            if (p1 != null) {
                activity.findViewById<WebView>(R.id.webView)?.let {
                    it.sendCommand("select", p1)
                }
            }
        }

        // Runs after either branch, and also when neither applies.
        if (p1 != null)
            activity.reloadLayer(p1)

        if (activity.isSnackbarShown)
            activity.showElementActions()
    }
}
