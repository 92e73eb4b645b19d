/*
 * Handler for the update-now button: it ignores the dialog and calls openStoreListing, imported
 * here as launchAppUpdate, on the held activity.
 */
package com.dorderio.app.utilities

import android.app.Activity
import android.content.DialogInterface
import com.dorderio.app.utilities.openStoreListing as launchAppUpdate

class CheckUpdateNowClick(val activity: Activity) : (DialogInterface) -> Unit {
    override operator fun invoke(ignore: DialogInterface) {
        activity.launchAppUpdate()
    }
}
