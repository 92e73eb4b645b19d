/*
 * Handles the result of revoking a member's invitation. On 204 the member leaves the cached
 * company list and the screen is refreshed. If the member shared projects, their permissions are
 * also stripped from every cached project and from the activity's own project. On any other status
 * the row's shared checkbox is turned back on. The user then gets a connection toast for network
 * errors, or a contact dialog that carries the failure details.
 */
package com.dorderio.app.activity.main

import api.AnyApiResponse as ApiResponse
import com.dorderio.app.model.Cache
import com.dorderio.app.model.updateProjectInCachesWithDefaults
import com.dorderio.app.network.isNetworkError
import com.dorderio.app.utilities.showSuggestContactDialog
import com.dorderio.core.util.iToast as showContextToastRes
import com.dorderio.flyers.R
import com.dorderio.app.model.TeamMember

internal class TeamActivityRevokeInvitation1(val activity: TeamActivity, val item: TeamMember) : (ApiResponse) -> Unit {
    override fun invoke(response: ApiResponse) {
        if (response.status == 204) {
            // Members are matched by id; if there is no cached list for companyId, nothing is
            // removed.
            Cache.itemsById[item.companyId]?.removeAll(TeamActivityRevokeInvitation11(this))
            activity.refreshFromCache()

            if (item.sharesProjects) {
                Cache.projectsByKey.asSequence().flatMap(TeamActivityRevokeInvitation12).forEach { project ->
                    if (project.permissions?.removeAll(TeamActivityRevokeInvitationForEachLambda(this)) == true)
                        activity.updateProjectInCachesWithDefaults(project)
                }

                // The activity's current project is checked on its own, by userKey, and updated
                // only if something was removed.
                if (activity.project?.permissions?.removeAll(TeamActivityRevokeInvitation14(this)) == true)
                    activity.updateProjectInCachesWithDefaults(activity.project!!)
            }
        } else {
            // The holder is null when that row is not currently bound to a
            // TeamActivity.ViewHolder, and then no checkbox is touched.
            val holder = activity.recyclerView.findViewHolderForAdapterPosition(activity.toAdapterPosition(activity.items.indexOf(item))) as? TeamActivity.ViewHolder

            // Revoking failed, so the member is still shared
            holder?.sharedCheckBox?.isChecked = true

            // Connectivity failures get a short toast instead of the contact dialog.
            if (isNetworkError(response.status))
                showContextToastRes(activity, R.string.please_check_your_connection)
            else
                activity.showSuggestContactDialog(extraParams = TeamActivityRevokeInvitation15(this, response))
        }
    }
}
