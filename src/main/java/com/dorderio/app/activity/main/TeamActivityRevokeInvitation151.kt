/*
 * Adds the failure details to the feedback JSON: a reason tagged with the status, such as
 * team_sharing_revoke_403, and the raw result.
 */
package com.dorderio.app.activity.main

import org.json.JSONObject

internal class TeamActivityRevokeInvitation151(val `this$0`: TeamActivityRevokeInvitation15) : (JSONObject) -> Unit {
    override fun invoke(extraParams: JSONObject) {
        extraParams.put("reason", "team_sharing_revoke_${`this$0`.response.status}")
            .put("http_result", `this$0`.response.result)
    }
}
