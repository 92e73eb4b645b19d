package com.dorderio.app.utilities

import android.app.Activity
import android.content.DialogInterface

/**
 * Dialog button handler that ignores the dialog and starts the app update flow.
 */
class FeedbackUpdateNowClick(val activity: Activity) : (DialogInterface) -> Unit {
    override operator fun invoke(ignore: DialogInterface) {
        activity.launchAppUpdate()
    }
}
