/*
 * Dialog click handler that revokes the invitation of the member held by the given
 * OnItemClickAction.
 */
package com.dorderio.app.activity.main

import android.content.DialogInterface

class RevokeInviteClickCallback(private val action: OnItemClickAction) : (DialogInterface) -> Unit {
    override fun invoke(p: DialogInterface) {
        TeamActivity.revokeInvitation(action.activity, action.item)
    }
}
