/*
 * Handles a tap on the team screen's add-user button. It parses the typed emails, then checks in
 * turn for a busy state, screen readiness, Pro+ and a cached team, then validates the input and
 * remaining capacity before inviting. Invites go through holder.invite with the cached admin
 * permission. When none is cached, a forced user-details refresh runs first and
 * Cache.adminPermission() is read again. The progress bar doubles as a busy flag: it is shown
 * before any network call, and while it is visible every further tap is ignored.
 */
package com.dorderio.app.activity.main

import android.view.View
import common.defaultPrefs as prefs
import resources.quantityString
import common.prefString as stringValue
import com.dorderio.app.model.Cache
import com.dorderio.app.network.isNetworkError
import com.dorderio.app.utilities.fetchUserDetails
import com.dorderio.app.utilities.isProPlusActive
import com.dorderio.app.utilities.isValidEmail
import com.dorderio.app.utilities.showFeedbackForm as sendFeedback
import com.dorderio.app.utilities.sharedWorkspaceId
import com.dorderio.app.utilities.showSuggestContactDialog as suggestContact
import com.dorderio.app.utilities.upgradeToDefault
import com.dorderio.core.util.setProgressVisibility
import com.dorderio.core.util.textString
import com.dorderio.core.util.iToast as toast
import com.dorderio.flyers.R
import g.longSnackbarOnUi
import com.dorderio.core.util.iToast as toastOnUi

class AddUserClickListener(private val holder: TeamActivity.AddUserViewHolder) : View.OnClickListener {
    override fun onClick(v: View) {
        val teamId = sharedWorkspaceId
        val adminPermission = Cache.adminPermission()
        val emailsEntered = holder.emailsField.textString.split(",", " ", "\n").mapTo(ArrayList()) { it.trim() }
        emailsEntered.removeAll(CharSequence::isEmpty)
        val memberEmails = holder.activity.items.mapNotNull { it.email }
        val myEmail = stringValue(prefs(), "user_email")
        // Built before the when block removes the own email from emailsEntered, so that removal
        // does not affect it; it already excludes every copy of the user's own email and each
        // existing member email.
        val remainingEmailsToAdd = emailsEntered - memberEmails - myEmail

        // A visible progress bar means a request is in flight, so the tap is dropped and no second
        // invite starts.
        if (holder.progressBar.visibility == View.VISIBLE) {
            // Ignore
        } else if (!holder.activity.isReady()) {
            // Ignore
        } else if (!isProPlusActive) {
            holder.activity.upgradeToDefault(
                reason = "Share ${if (holder.activity.project != null) "design" else "Pro+"}",
                requirePlus = true
            )
        } else if (teamId != null && teamId != 0L && Cache.teamMembers.get(teamId) != null) {
            when {
                emailsEntered.isEmpty() -> {
                    holder.emailsField.toastOnUi(R.string.please_enter_valid_emails_separated_by_comma)
                }
                emailsEntered.count { it.isValidEmail } != emailsEntered.size -> {
                    holder.emailsField.toastOnUi(R.string.please_enter_valid_emails_separated_by_comma)
                }
                // Reached only when every entry is a valid email; remove drops just the first copy
                // of the own email, so input of only that address lands here while other inputs
                // fall through.
                emailsEntered.remove(myEmail) && emailsEntered.isEmpty() -> {
                    holder.emailsField.toastOnUi(R.string.forever_alone)
                }
                // Free slots are maxUsers minus current members; with maxUsers 10 and 8 members,
                // three new addresses exceed the 2 free slots and the snackbar offers up to 2.
                remainingEmailsToAdd.size > TeamActivity.maxUsers - (Cache.teamMembers.get(teamId).size) -> {
                    holder.emailsField.longSnackbarOnUi(quantityString(R.plurals.p_invite_up_to_d_more_users, TeamActivity.maxUsers - (Cache.teamMembers.get(teamId).size)))
                }
                // Every entry was already a member or the user, so nothing is sent and the field
                // is just cleared.
                remainingEmailsToAdd.isEmpty() -> {
                    holder.emailsField.setText(null)
                }
                else -> {
                    holder.progressBar.setProgressVisibility(View.VISIBLE)

                    if (adminPermission != null) {
                        holder.invite(teamId, adminPermission, remainingEmailsToAdd)
                    } else {
                        // With no cached admin permission, user details are reloaded and the
                        // permission is read again on success; both failure paths here hide the
                        // progress bar, while the invite paths leave it visible.
                        holder.activity.fetchUserDetails(
                            forceRefresh = true,
                            onError = { e ->
                                if (isNetworkError(e.status)) {
                                    holder.activity.toast(R.string.please_check_your_connection)
                                } else {
                                    holder.activity.suggestContact {
                                        holder.activity.sendFeedback { joData ->
                                            joData.put("reason", "team_sharing_load_" + e.status)
                                                .put("http_result", e.body)
                                        }
                                    }
                                }

                                holder.progressBar.setProgressVisibility(View.GONE)
                            },
                            onSuccess = { result, _ ->
                                val adminPermission2 = Cache.adminPermission()

                                if (adminPermission2 != null) {
                                    holder.invite(teamId, adminPermission2, remainingEmailsToAdd)
                                } else {
                                    holder.progressBar.setProgressVisibility(View.GONE)

                                    holder.activity.suggestContact {
                                        holder.activity.sendFeedback { joData ->
                                            joData.put("reason", "team_sharing_load_" + result.status)
                                                .put("http_result", result.body)
                                        }
                                    }
                                }
                            }
                        )
                    }
                }
            }
        }
    }
}
