/*
 * No-button handler with an empty body, so choosing no runs nothing.
 */
package com.dorderio.app.activity.main

import android.content.DialogInterface

object AskIfOkToFinishNoClick : Function1<DialogInterface, Unit> {
    override fun invoke(it: DialogInterface) {}
}
