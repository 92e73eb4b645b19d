/*
 * Yes-button handler that runs its owning AskIfOkToFinishDialog's action and ignores the dialog
 * interface.
 */
package com.dorderio.app.activity.main

import android.content.DialogInterface

class AskIfOkToFinishYesClick(private val owner: AskIfOkToFinishDialog) : Function1<DialogInterface, Unit> {
    override fun invoke(it: DialogInterface) {
        owner.action()
    }
}
