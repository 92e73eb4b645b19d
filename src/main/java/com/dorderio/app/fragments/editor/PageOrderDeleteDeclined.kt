/*
 * Negative-button handler for the delete dialog; it leaves pages untouched.
 */
package com.dorderio.app.fragments.editor

import android.content.DialogInterface

object PageOrderDeleteDeclined : (DialogInterface) -> Unit {
    override fun invoke(dialog: DialogInterface) {
    }
}
