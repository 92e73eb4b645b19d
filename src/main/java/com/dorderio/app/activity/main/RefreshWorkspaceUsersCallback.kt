/*
 * Handles a batched response that fetches users for several workspaces, with ids listed in the
 * same order as the sub-responses. On success it parses each workspace's array, removes the
 * current user, and stores the list in Cache.itemsById under that workspace id. On both success
 * and failure it marks the users as loaded and runs the completion check. On failure it first
 * records an error status.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.Cache
import com.dorderio.app.utilities.getUserIdInCompany
import com.dorderio.app.utilities.mapJsonObjectsTo
import org.json.JSONArray
import com.dorderio.app.model.TeamMember
import api.AnyApiResponse as ApiResponse

class RefreshWorkspaceUsersCallback(private val parent: RefreshStepTwo, private val ids: List<Long>) : (MutableList<ApiResponse>, ApiResponse) -> Unit {
    override fun invoke(batchGetRequest: MutableList<ApiResponse>, wholeResult: ApiResponse) {
        val currentUserIdInCompany = getUserIdInCompany()

        // Success needs a 207 multi-status with every part returning 200 or 204.
        if (wholeResult.statusCode == 207 && batchGetRequest.all { it.statusCode == 200 || it.statusCode == 204 }) {
            for (getUsersRequest in batchGetRequest) {
                val workspaceId = ids[batchGetRequest.indexOf(getUsersRequest)]

                // Null content stores an empty list for that workspace.
                Cache.itemsById.put(workspaceId, (getUsersRequest.content as JSONArray?)?.let { items ->
                    mutableListOf<TeamMember>().also { users ->
                        items.mapJsonObjectsTo(users, RefreshUserParser(workspaceId))

                        users.removeAll(RefreshCurrentUserFilter(this, batchGetRequest, currentUserIdInCompany))
                    }
                } ?: mutableListOf())
            }

            parent.workspaceUsersLoaded.element = true
            parent.checkCompletion.checkCompletion()
        } else {
            // For parts 200, 500 and 404, 500 is recorded; when no part failed, the whole
            // response's status is kept.
            parent.lastErrorStatus.element = batchGetRequest.firstOrNull { it.statusCode != 200 && it.statusCode != 204 }?.statusCode ?: wholeResult.statusCode
            parent.workspaceUsersLoaded.element = true
            parent.checkCompletion.checkCompletion()
        }
    }
}
