/*
 * Passed to the suggest-contact dialog after a failed revoke. When invoked, it opens the feedback
 * form, whose extra parameters are filled in from the failed response.
 */
package com.dorderio.app.activity.main

import api.AnyApiResponse as ApiResponse
import com.dorderio.app.utilities.showFeedbackForm

internal class TeamActivityRevokeInvitation15(val `this$0`: TeamActivityRevokeInvitation1, val response: ApiResponse) : () -> Unit {
    override fun invoke() {
        `this$0`.activity.showFeedbackForm(extraParams = TeamActivityRevokeInvitation151(this))
    }
}
