/*
 * Action that, when invoked, forwards the dialog to the listener's invite call.
 */
package com.dorderio.app.utilities

import android.widget.EditText
import androidx.appcompat.app.AlertDialog

class InviteByEmailAction(
    private val dialog: AlertDialog,
    private val etEmails: EditText,
    private val inviteListener: InviteByEmailListener
) : () -> Unit {
    override fun invoke() {
        inviteListener.invite(dialog)
    }
}
