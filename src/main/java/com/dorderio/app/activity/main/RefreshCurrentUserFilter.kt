/*
 * Predicate matching the member whose userId equals the current user's company id, so the caller
 * can drop that member from the list.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.TeamMember
import api.AnyApiResponse as ApiResponse

class RefreshCurrentUserFilter(private val outer: RefreshWorkspaceUsersCallback, private val batchGetRequest: MutableList<ApiResponse>, private val currentUserIdInCompany: Long) : (TeamMember) -> Boolean {
    override fun invoke(item: TeamMember): Boolean {
        return item.userId == currentUserIdInCompany
    }

}
