/*
 * Dialog action that reports the error held by the exit handler under the saving_issue tag,
 * wrapped in a new Exception with its text.
 */
package com.dorderio.app.activity.main

import android.content.DialogInterface
import com.dorderio.app.utilities.reportException

class SetUpEditorEventListeners10ExitReportAction(val outer: SetUpEditorEventListeners10Exit) : (DialogInterface) -> Unit {
    override fun invoke(it: DialogInterface) {
        outer.outer.activity.reportException("saving_issue", Exception("Editor exception: ${outer.error}"))
    }
}
