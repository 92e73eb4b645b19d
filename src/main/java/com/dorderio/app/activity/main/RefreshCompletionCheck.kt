/*
 * Decides what happens once three loads have all finished, sharing their state through Ref
 * holders. Each caller sets its own loaded flag, may record a status in lastErrorStatus, and then
 * calls checkCompletion. Nothing happens until all three flags are true. After that it shows a
 * connection toast, shows a contact dialog, or reloads the page, and then it hides loading.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.network.isOfflineStatus as isNetworkError
import com.dorderio.app.utilities.showSuggestContactDialog
import com.dorderio.core.util.iToast as toast
import com.dorderio.flyers.R
import kotlin.jvm.internal.Ref

class RefreshCompletionCheck(
    private val activity: TeamActivity,
    private val sharedWorkspacesLoaded: Ref.BooleanRef,
    private val workspaceUsersLoaded: Ref.BooleanRef,
    private val userPermissionsLoaded: Ref.BooleanRef,
    private val lastErrorStatus: Ref.ObjectRef<Int?>
) : () -> Unit {
    override fun invoke() {
        checkCompletion()
    }

    fun checkCompletion() {
        if (sharedWorkspacesLoaded.element && workspaceUsersLoaded.element && userPermissionsLoaded.element) {
            // A network-type status wins; for a non-network status such as 500, the dialog code
            // becomes team_sharing_load_500.
            if (lastErrorStatus.element?.let { isNetworkError(it) } == true) {
                activity.toast(R.string.please_check_your_connection)
            } else if (lastErrorStatus.element != null) {
                activity.showSuggestContactDialog(errorCode = "team_sharing_load_${lastErrorStatus.element}")
            } else {
                activity.showLoading()
                activity.loadPage()
            }

            // Runs on every branch once all three loads are done, including right after loadPage
            // starts.
            activity.hideLoading()
        }
    }
}
