/*
 * Negative-button handler for the remove-user dialog, taking no action.
 */
package com.dorderio.app.activity.main

import android.content.DialogInterface

object RemoveUserCancelCallback : (DialogInterface) -> Unit {
    override fun invoke(p: DialogInterface) {
    }
}
