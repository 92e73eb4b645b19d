/*
 * Matches permissions whose userKey equals the revoked member's userKey; used on the activity's
 * current project.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.TeamPermission

internal class TeamActivityRevokeInvitation14(val `this$0`: TeamActivityRevokeInvitation1) : (TeamPermission) -> Boolean {
    override fun invoke(it: TeamPermission) = it.userKey == `this$0`.item.userKey
}
