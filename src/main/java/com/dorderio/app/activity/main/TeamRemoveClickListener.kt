/*
 * Handles the remove action on a team row at the given position. Pending invitations are revoked
 * at once without asking. Real members get a confirmation dialog, shown only while the activity is
 * active, whose positive button revokes them through RemoveUserDialogBuilder.
 */
package com.dorderio.app.activity.main

import resources.getString as stringFormat
import resources.getString as stringRes
import com.dorderio.core.util.alertWithInit as createAlertBuilderWithMessage
import com.dorderio.core.util.showWithContentDescriptions as showDialogWithContentDescriptionsDefaults
import com.dorderio.flyers.R

class TeamRemoveClickListener(val holder: TeamActivity.ViewHolder) : (Int) -> Unit {
    override fun invoke(position: Int) {
        val clickedItem = holder.activity.items[position]

        if (!clickedItem.isMember)
            TeamActivity.revokeInvitation(holder.activity, clickedItem)
        else if (holder.activity.isActive())
            // The message names the member, falling back to the status number when the name is
            // null.
            holder.activity.createAlertBuilderWithMessage(
                message = stringFormat(
                    R.string.s_will_lose_access_to_all_pro_plus_benefits_and_all_your_shared_designs,
                    clickedItem.name ?: clickedItem.status.toString()
                ),
                title = stringRes(R.string.are_you_sure_q),
                block = RemoveUserDialogBuilder(this, clickedItem)
            ).showDialogWithContentDescriptionsDefaults()
    }
}
