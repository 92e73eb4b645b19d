/*
 * Matches permissions whose userKey equals the revoked member's userKey; applied to each cached
 * project's permission list.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.TeamPermission

internal class TeamActivityRevokeInvitationForEachLambda(val `this$0`: TeamActivityRevokeInvitation1) : (TeamPermission) -> Boolean {
    override fun invoke(it: TeamPermission) = it.userKey == `this$0`.item.userKey
}
