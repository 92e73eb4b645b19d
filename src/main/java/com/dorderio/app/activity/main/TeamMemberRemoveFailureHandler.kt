/*
 * Opens the feedback form tagged "team_sharing_remove_" plus the failed removal's status, with the
 * response body attached.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.utilities.showFeedbackForm as sendFeedback
import api.AnyApiResponse as ApiResponse

class TeamMemberRemoveFailureHandler(
    val activity: TeamActivity,
    private val response: ApiResponse
) : () -> Unit {

    override fun invoke() {
        activity.sendFeedback { joData ->
            joData.put("reason", "team_sharing_remove_" + response.status)
                .put("http_result", response.body)
        }
    }

}
