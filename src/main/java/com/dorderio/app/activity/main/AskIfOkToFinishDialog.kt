/*
 * Fills a dialog builder with yes and no buttons: yes runs the stored action through
 * AskIfOkToFinishYesClick, and no does nothing.
 */
package com.dorderio.app.activity.main

import com.dorderio.flyers.R
import dialog.DialogBuilder

class AskIfOkToFinishDialog(val action: () -> Unit) : Function1<DialogBuilder, Unit> {
    override fun invoke(builder: DialogBuilder) {
        // Passes itself so the click handler reads action only when yes is clicked.
        builder.positiveButton(R.string.yes, AskIfOkToFinishYesClick(this))
        builder.negativeButton(R.string.no, AskIfOkToFinishNoClick)
    }
}
