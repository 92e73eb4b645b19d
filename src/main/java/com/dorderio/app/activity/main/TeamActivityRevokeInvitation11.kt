/*
 * Matches cached team members whose id equals the revoked item's id.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.TeamMember

internal class TeamActivityRevokeInvitation11(val `this$0`: TeamActivityRevokeInvitation1) : (TeamMember) -> Boolean {
    override fun invoke(it: TeamMember) = it.id == `this$0`.item.id
}
