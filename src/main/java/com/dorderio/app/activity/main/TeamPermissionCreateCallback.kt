/*
 * Receives the create-permission response for a member, keeping the listener that sent it.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.TeamMember
import api.AnyApiResponse as ApiResponse

class TeamPermissionCreateCallback(private val listener: TeamMemberCheckedListener, private val item: TeamMember) : (ApiResponse) -> Unit {
    override fun invoke(response: ApiResponse) {
    }
}
