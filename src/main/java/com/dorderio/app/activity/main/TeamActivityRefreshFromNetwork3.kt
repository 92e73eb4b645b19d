package com.dorderio.app.activity.main

import com.dorderio.app.network.FirestarterK
import com.dorderio.app.utilities.activeCompanyId
import com.dorderio.app.utilities.toRequestBody
import com.dorderio.app.utilities.workspaceIdsForSharedContext
import config.Server
import org.json.JSONArray
import org.json.JSONObject
import kotlin.jvm.internal.Ref

/**
 * The answer to the companies request of a team refresh: the users of the shared workspaces are
 * loaded next ([loadWorkspaceUsers]); without a shared workspace one is made under the active
 * company first ([TeamActivityRefreshFromNetwork31] goes on from its answer). A failed request
 * closes both steps with its status, so the refresh still completes ([checkCompletion]).
 */
internal class TeamActivityRefreshFromNetwork3(
    val activity: TeamActivity,
    val lastErrorStatus: Ref.ObjectRef<Any?>,
    val sharedWorkspacesLoaded: Ref.BooleanRef,
    val workspaceUsersLoaded: Ref.BooleanRef,
    val checkCompletion: TeamActivityRefreshFromNetwork1,
    val loadWorkspaceUsers: TeamActivityRefreshFromNetwork2
) : (Boolean, Int, Any?) -> Unit {
    override fun invoke(success: Boolean, status: Int, companies: Any?) {
        if (success) {
            val sharedWorkspaceIds = workspaceIdsForSharedContext

            sharedWorkspacesLoaded.element = sharedWorkspaceIds.isNotEmpty()
            if (sharedWorkspacesLoaded.element)
                loadWorkspaceUsers(sharedWorkspaceIds)
            else {
                val body = JSONObject().put("parent_companies", JSONArray().put(activeCompanyId))
                FirestarterK<JSONObject>(activity, "brand/companies", body.toRequestBody(), Server.apiUrl(), callback = TeamActivityRefreshFromNetwork31(this))
            }
        } else {
            lastErrorStatus.element = status
            sharedWorkspacesLoaded.element = true
            workspaceUsersLoaded.element = true
            checkCompletion()
        }
    }
}
