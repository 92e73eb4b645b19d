/*
 * Configures the remove-user confirmation dialog. The positive button revokes the member through
 * RemoveUserConfirmCallback, and cancel uses the shared empty callback.
 */
package com.dorderio.app.activity.main

import dialog.DialogBuilder
import com.dorderio.flyers.R
import com.dorderio.app.model.TeamMember

class RemoveUserDialogBuilder(val listener: TeamRemoveClickListener, val item: TeamMember) : (DialogBuilder) -> Unit {
    override fun invoke(builder: DialogBuilder) {
        builder.positiveButton(R.string.remove_user, RemoveUserConfirmCallback(this))
        builder.negativeButton(android.R.string.cancel, RemoveUserCancelCallback)
    }
}
