/*
 * Confirm-button handler for the save-and-exit dialog; it only unloads the activity's page.
 */
package com.dorderio.app.activity.main

import android.content.DialogInterface

class SaveAndExitConfirmAction(val outer: SaveAndExit2) : (DialogInterface) -> Unit {
    override fun invoke(p1: DialogInterface) {
        outer.activity.unloadPage()
    }
}
