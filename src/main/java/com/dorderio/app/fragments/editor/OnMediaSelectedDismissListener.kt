package com.dorderio.app.fragments.editor

import android.content.DialogInterface

/**
 * Listens for the progress dialog of a long step of adding a medium to a video project
 * ([VideoPartsOnMediaSelectedHeavyLambda]): once the user dismisses it, the step is no longer shown
 * as running, so a later long step shows the dialog again.
 */
internal class OnMediaSelectedDismissListener(
    private val onHeavyProcessing: VideoPartsOnMediaSelectedHeavyLambda
) : DialogInterface.OnDismissListener {
    override fun onDismiss(dialog: DialogInterface?) {
        onHeavyProcessing.heavyProcessing.element = false
    }
}
