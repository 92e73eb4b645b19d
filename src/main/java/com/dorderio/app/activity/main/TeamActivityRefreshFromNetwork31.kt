/*
 * Handles the response that looks up the shared workspace and stores its id, which may be null, as
 * the shared workspace id. It then updates the flags that checkCompletion relies on. When no id
 * comes back, it ends loading right away; when one does, it starts loading that workspace's users.
 */
package com.dorderio.app.activity.main

import api.AnyApiResponse as ApiResponse
import com.dorderio.app.utilities.getWorkspaceIdsForSharedContext
import com.dorderio.app.utilities.setSharedWorkspaceId
import org.json.JSONObject

internal class TeamActivityRefreshFromNetwork31(val `this$0`: TeamActivityRefreshFromNetwork3) : (ApiResponse) -> Unit {
    override fun invoke(response: ApiResponse) {
        // A null result and a JSON null "id" both give a null workspaceId.
        val workspaceId = (response.result as JSONObject?)?.takeUnless { it.isNull("id") }?.optLong("id")
        setSharedWorkspaceId(workspaceId)

        if (workspaceId == null)
            `this$0`.lastErrorStatus.element = response.status

        `this$0`.sharedWorkspacesLoaded.element = true
        // With no workspace there are no users to fetch, so the users step counts as already
        // finished.
        `this$0`.workspaceUsersLoaded.element = workspaceId == null

        if (`this$0`.workspaceUsersLoaded.element)
            `this$0`.checkCompletion()
        else
            `this$0`.loadWorkspaceUsers(getWorkspaceIdsForSharedContext())
    }
}
