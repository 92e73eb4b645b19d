package com.dorderio.app.activity.main

import kotlin.jvm.internal.Ref

/**
 * The completion check of a team refresh: once the shared workspaces, their users and the
 * project's permissions are all in, the outcome is shown ([RefreshCompletionCheck]); until then
 * nothing happens. [lastErrorStatus] holds the status of the last request that failed.
 */
internal class TeamActivityRefreshFromNetwork1(
    val activity: TeamActivity,
    val sharedWorkspacesLoaded: Ref.BooleanRef,
    val workspaceUsersLoaded: Ref.BooleanRef,
    val userPermissionsLoaded: Ref.BooleanRef,
    val lastErrorStatus: Ref.ObjectRef<Any?>
) : () -> Unit {
    override fun invoke() {
        completionCheck(Ref.ObjectRef<Int?>().also { it.element = lastErrorStatus.element as? Int }).checkCompletion()
    }

    /** The check over this refresh's flags that reads the error status from [status]. */
    fun completionCheck(status: Ref.ObjectRef<Int?>) =
        RefreshCompletionCheck(activity, sharedWorkspacesLoaded, workspaceUsersLoaded, userPermissionsLoaded, status)
}
