/*
 * No-button handler that opens the feedback form with no log file attached.
 */
package com.dorderio.app.activity.main

import android.content.DialogInterface

class ShowFeedbackNoLambda(val confirm: ShowFeedbackConfirmLambda) : (DialogInterface) -> Unit {
    override fun invoke(it: DialogInterface) {
        confirm.showFeedback(null)
    }
}
