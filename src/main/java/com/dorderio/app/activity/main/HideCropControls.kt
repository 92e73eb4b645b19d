package com.dorderio.app.activity.main

import android.view.View
import com.dorderio.flyers.R

/**
 * Leaves the crop mode that [ShowCropControls] entered: the action bar and tool bars come back and
 * the element cropped (or the one the editor selects instead) is selected again.
 */
class HideCropControls(private val activity: DesignEditorActivity) {
    fun onElementSelected(id: String?) = with(activity) {
        isSecondaryToolsVisible = false
        findViewById<View>(R.id.rlEditorAction)?.visibility = View.GONE
        findViewById<View>(R.id.tvEditorActionTitle)?.visibility = View.GONE
        updateTopBarsVisibility(false)
        updatePrimaryToolsLayout()
        setEditorEnabled(true)
        if (id != null) reloadLayer(id)
        if (isSnackbarShown) showElementActions()
    }
}
