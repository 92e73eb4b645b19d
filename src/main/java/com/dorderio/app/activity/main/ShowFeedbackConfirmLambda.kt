/*
 * Adds yes and no buttons to a dialog builder: yes passes the held log file to the feedback
 * callback, and no passes null.
 */
package com.dorderio.app.activity.main

import dialog.DialogBuilder
import com.dorderio.flyers.R
import java.io.File

class ShowFeedbackConfirmLambda(val showFeedback: ShowFeedbackFileLambda, val logFile: File?) : (DialogBuilder) -> Unit {
    override fun invoke(alertBuilder: DialogBuilder) {
        alertBuilder.positiveButton(R.string.yes, ShowFeedbackYesLambda(this))
        alertBuilder.negativeButton(R.string.no, ShowFeedbackNoLambda(this))
    }
}
