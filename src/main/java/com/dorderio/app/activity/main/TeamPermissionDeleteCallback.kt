/*
 * Handles the reply to deleting a member's project permission. A 204 removes the permission from
 * the project and updates the cached project. Any other status first re-checks the member's box,
 * finding the row again by the member's index in the list. It then shows a connection toast for
 * network errors, or a contact dialog otherwise.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.updateProjectInCachesWithDefaults
import com.dorderio.app.network.isNetworkError
import com.dorderio.app.utilities.showSuggestContactDialog
import com.dorderio.core.util.iToast as toast
import com.dorderio.flyers.R
import com.dorderio.app.model.TeamMember
import com.dorderio.app.model.TeamPermission
import api.AnyApiResponse as ApiResponse

class TeamPermissionDeleteCallback(private val listener: TeamMemberCheckedListener, private val existingPermission: TeamPermission, private val item: TeamMember) : (ApiResponse) -> Unit {
    override fun invoke(response: ApiResponse) {
        if (response.statusCode == 204) {
            listener.project.permissions?.remove(existingPermission)
            updateProjectInCachesWithDefaults(listener.holder.activity, listener.project)
        } else {
            (listener.holder.activity.recyclerView.findViewHolderForAdapterPosition(listener.holder.activity.toAdapterPosition(listener.holder.activity.items.indexOf(item))) as? TeamActivity.ViewHolder)?.sharedCheckBox?.isChecked = true

            // Re-checking the box sends nothing, because the permission is still in the project's
            // list.
            if (isNetworkError(response.statusCode))
                listener.holder.activity.toast(R.string.please_check_your_connection)
            else
                listener.holder.activity.showSuggestContactDialog(errorCallback = PermissionDeleteErrorCallback(this, response))
        }
    }
}
