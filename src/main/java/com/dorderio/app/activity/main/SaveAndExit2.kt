package com.dorderio.app.activity.main

import com.dorderio.core.util.alert
import com.dorderio.core.util.showWithContentDescriptions
import com.dorderio.flyers.R

/**
 * Leaving while the last save hasn't finished: asks whether to leave anyway
 * ([SaveAndExitConfirmAction]) or stay ([SaveAndExitDismissAction]).
 */
class SaveAndExit2(val activity: DesignEditorActivity) : () -> Unit {
    override fun invoke() {
        activity.alert(R.string.finish_editing_and_go_back_q) {
            positiveButton(R.string.exit, SaveAndExitConfirmAction(this@SaveAndExit2))
            negativeButton(android.R.string.cancel, SaveAndExitDismissAction)
        }.showWithContentDescriptions()
    }
}
