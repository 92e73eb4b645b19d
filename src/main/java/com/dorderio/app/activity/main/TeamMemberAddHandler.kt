/*
 * Handles the server reply to granting a team member access to a project. A permission parsed from
 * the JSON body is appended to the project's permission list, and the project is written back to
 * the caches. If no permission can be parsed, the member's shared checkbox is unticked and the
 * user sees a connection toast or a contact-and-feedback prompt.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.Project
import com.dorderio.app.model.updateProjectInCachesWithDefaults
import com.dorderio.app.network.isNetworkError
import com.dorderio.app.utilities.showFeedbackForm as sendFeedback
import com.dorderio.app.utilities.showSuggestContactDialog as suggestContact
import com.dorderio.core.util.deserialize as deserializeWithDefaults
import com.dorderio.core.util.iToast as toast
import com.dorderio.flyers.R
import o.TeamPermissionTypeToken
import org.json.JSONObject
import com.dorderio.app.model.TeamMember
import com.dorderio.app.model.TeamPermission
import api.AnyApiResponse as ApiResponse

class TeamMemberAddHandler(
    private val activity: TeamActivity,
    private val project: Project,
    private val item: TeamMember
) : (ApiResponse) -> Unit {

    override fun invoke(response: ApiResponse) {
        val responseJO = response.body as JSONObject?
        val permission = responseJO?.toString()?.deserializeWithDefaults<TeamPermission?>(TeamPermissionTypeToken())

        if (permission != null) {
            // Add the permission to the project before caching
            project.permissions?.run {
                add(permission)
            }

            activity.updateProjectInCachesWithDefaults(project)
        } else {
            (activity.recyclerView.findViewHolderForAdapterPosition(activity.toAdapterPosition(activity.items.indexOf(item))) as? TeamActivity.ViewHolder)?.sharedCheckBox?.isChecked = false

            if (isNetworkError(response.status))
                activity.toast(R.string.please_check_your_connection)
            else
                activity.suggestContact {
                    activity.sendFeedback { joData ->
                        joData.put("reason", "team_sharing_add_" + response.status)
                            .put("http_result", response.body)
                    }
                }
        }
    }

}
