package com.dorderio.app.utilities

import androidx.appcompat.app.AlertDialog

/** Sends the invitations typed into the invite-by-email dialog ([InviteByEmailAction]). */
fun interface InviteByEmailListener {
    /** Invites the addresses typed into [dialog], which closes once they are sent. */
    fun invite(dialog: AlertDialog)
}
