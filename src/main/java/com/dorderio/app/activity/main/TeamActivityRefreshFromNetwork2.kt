/*
 * Turns a list of team ids into one batched request with a GET of company memberships per team.
 * The batch result goes to TeamActivityRefreshFromNetwork22, together with the same id list.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.network.MethodType
import com.dorderio.app.network.batchApiRequest
import kotlin.jvm.internal.Ref

internal class TeamActivityRefreshFromNetwork2(val activity: TeamActivity, val lastErrorStatus: Ref.ObjectRef<Any?>, val workspaceUsersLoaded: Ref.BooleanRef, val checkCompletion: TeamActivityRefreshFromNetwork1) : (List<Long>) -> Unit {
    override fun invoke(it: List<Long>) {
        // Each request asks for one more than maxUsers, so with maxUsers 5 every URL ends in
        // ?limit=6.
        val limitPerWorkspace = TeamActivity.maxUsers + 1
        activity.batchApiRequest(
            it.map { teamId ->
                Triple(
                    ("brand/companies/%s/memberships".format(teamId)) + "?limit=$limitPerWorkspace",
                    MethodType.GET,
                    null
                )
            },
            callback = TeamActivityRefreshFromNetwork22(this, it)
        )
    }
}
