package com.dorderio.app.model

import com.google.gson.annotations.SerializedName

/**
 * A team member's access to a design, one entry of "brand/companies/{company}/designs/{id}/permissions":
 * `{"id": 7, "user": 42, "project_permission": "shared"}`. A new permission is sent without an id.
 */
class TeamPermission(
    @SerializedName("id") val id: Long? = null,
    /** The id of the user the design is shared with. */
    @SerializedName("user") val userId: Long? = null,
    @SerializedName("project_permission") val project_permission: String? = null
) {
    /** Identifies the user across team members and permissions. */
    val userKey: Long? get() = userId

    override fun equals(other: Any?) =
        other is TeamPermission && (if (id != null) other.id == id else other.id == null && other.userId == userId)

    override fun hashCode() = id?.hashCode() ?: userId.hashCode()
}
