/*
 * Yes-button handler that opens the feedback form with the confirm step's log file attached.
 */
package com.dorderio.app.activity.main

import android.content.DialogInterface

class ShowFeedbackYesLambda(val confirm: ShowFeedbackConfirmLambda) : (DialogInterface) -> Unit {
    override fun invoke(it: DialogInterface) {
        confirm.showFeedback(confirm.logFile)
    }
}
