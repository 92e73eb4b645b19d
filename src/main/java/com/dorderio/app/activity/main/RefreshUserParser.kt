/*
 * Builds a TeamMember for the workspace id given at construction from one workspace-user JSON
 * object. The id, status and invite_link come from the outer object. The user id, nickname and
 * picture come from the nested user object and stay null if it is absent. Email is the first
 * details entry whose type matches the email key.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.BrandKitField
import com.dorderio.app.utilities.toMultiMap
import com.dorderio.core.util.optStringNull as optStringNullWithDefaults
import org.json.JSONObject
import com.dorderio.app.model.TeamMember

class RefreshUserParser(private val id: Long) : (JSONObject) -> TeamMember {
    /**
     * getLong throws JSONException when an id is missing, and a missing status becomes 0.
     */
    override fun invoke(userJson: JSONObject) = userJson.optJSONObject("user").let { userUserJson ->
        TeamMember(
            id = userJson.getLong("id"),
            workspaceId = id,
            userId = userUserJson?.getLong("id"),
            email = userJson.optJSONArray("details")?.toMultiMap("type", "content")?.get(BrandKitField.EMAIL.key)?.first(),
            name = userUserJson?.let { optStringNullWithDefaults(it, "nickname") },
            profilePic = userUserJson?.let { optStringNullWithDefaults(it, "profile_picture") },
            status = userJson.optInt("status"),
            inviteLink = optStringNullWithDefaults(userJson, "invite_link")
        )
    }
}
