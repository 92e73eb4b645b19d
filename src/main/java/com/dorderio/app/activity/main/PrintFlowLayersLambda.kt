/*
 * Hides the editor's top bar, but only while the layers picker is shown; otherwise it does
 * nothing.
 */
package com.dorderio.app.activity.main

import android.view.View
import android.widget.RelativeLayout
import com.dorderio.flyers.R

class PrintFlowLayersLambda(val activity: DesignEditorActivity) : () -> Unit {
    override fun invoke() {
        if (activity.layersPickerShown)
            activity.findViewById<RelativeLayout>(R.id.rlEditorTopBar).visibility = View.GONE
    }
}
