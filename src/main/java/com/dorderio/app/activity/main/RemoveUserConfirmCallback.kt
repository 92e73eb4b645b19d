/*
 * Positive-button handler that revokes the chosen member, reaching the activity through the
 * builder's listener and view holder.
 */
package com.dorderio.app.activity.main

import android.content.DialogInterface

class RemoveUserConfirmCallback(private val dialogBuilder: RemoveUserDialogBuilder) : (DialogInterface) -> Unit {
    override fun invoke(dialog: DialogInterface) {
        TeamActivity.revokeInvitation(dialogBuilder.listener.holder.activity, dialogBuilder.item)
    }
}
