package com.dorderio.app.activity.main

import api.AnyApiResponse as ApiResponse
import kotlin.jvm.internal.Ref

/**
 * Takes the memberships of the workspaces [ids] (one answer per id, in the same order) into the
 * cache, as [RefreshWorkspaceUsersCallback] does, and keeps the failing status for the refresh of
 * [parent]; then the refresh checks whether it is complete.
 */
internal class TeamActivityRefreshFromNetwork22(
    private val parent: TeamActivityRefreshFromNetwork2,
    private val ids: List<Long>
) : (MutableList<ApiResponse>, ApiResponse) -> Unit {
    override fun invoke(results: MutableList<ApiResponse>, wholeResult: ApiResponse) {
        val status = Ref.ObjectRef<Int?>().also { it.element = parent.lastErrorStatus.element as? Int }
        val step = RefreshStepTwo(parent.activity, parent.workspaceUsersLoaded, parent.checkCompletion.completionCheck(status), status)

        RefreshWorkspaceUsersCallback(step, ids)(results, wholeResult)

        parent.lastErrorStatus.element = status.element
    }
}
