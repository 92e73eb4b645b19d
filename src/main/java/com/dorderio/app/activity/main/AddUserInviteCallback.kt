/*
 * Handles a batch invite response. The call counts as successful only when the outer status is 207
 * and every per-address result is 201 or 409, or there are none; the input is then cleared and the
 * team list reloaded at once. Any other outcome shows a connection toast or a contact-and-feedback
 * prompt, and both paths hide the progress bar.
 */
package com.dorderio.app.activity.main

import android.view.View
import com.dorderio.app.utilities.showFeedbackForm as sendFeedback
import com.dorderio.app.utilities.showSuggestContactDialog as suggestContact
import com.dorderio.core.util.setProgressVisibility
import com.dorderio.core.util.iToast as toast
import com.dorderio.flyers.R
import java.net.HttpURLConnection
import api.AnyApiResponse as ApiResponse

class AddUserInviteCallback(private val holder: TeamActivity.AddUserViewHolder) : (List<ApiResponse>, ApiResponse) -> Unit {
    override fun invoke(requests: List<ApiResponse>, response: ApiResponse) {
        if (response.status == 207 && (requests.isEmpty() || requests.all { it.status == HttpURLConnection.HTTP_CREATED || it.status == HttpURLConnection.HTTP_CONFLICT })) {
            holder.emailsField.setText(null)
            holder.activity.refresh(delay = 0L)
            holder.activity.refreshAdapter()
            holder.progressBar.setProgressVisibility(View.GONE)
        } else {
            // Handle failure
            if (response.networkFailure) {
                holder.activity.toast(R.string.please_check_your_connection)
            } else {
                holder.activity.suggestContact {
                    holder.activity.sendFeedback { joData ->
                        joData.put("reason", "team_sharing_invitation_" + (requests.firstOrNull { it.status != HttpURLConnection.HTTP_CREATED }?.status ?: response.status))
                            .put("http_result", response.body)
                    }
                }
            }

            holder.progressBar.setProgressVisibility(View.GONE)
        }
    }
}
