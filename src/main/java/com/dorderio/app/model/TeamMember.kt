package com.dorderio.app.model

import com.google.gson.annotations.SerializedName

/**
 * A member of a company (workspace) or an invitation to one, from
 * "brand/companies/{companyId}/memberships": the membership id, the workspace, the user and their
 * e-mail, name and picture. A membership whose status is not accepted yet is a pending invitation.
 */
class TeamMember(
    /** The membership id. */
    @SerializedName("id") val id: Long = 0L,
    @SerializedName("company_id") val workspaceId: Long = 0L,
    /** The user's id; null until an invitation is accepted. */
    @SerializedName("user_id") val userId: Long? = null,
    @SerializedName("email") val email: String? = null,
    @SerializedName("name") val name: String? = null,
    @SerializedName("profile_picture") val profilePic: String? = null,
    /** 1 once the user accepted, 0 while the invitation is pending. */
    @SerializedName("status") val status: Int = 0,
    @SerializedName("invite_link") val inviteLink: String? = null,
    /** Whether the member sees the designs shared with the team. */
    @SerializedName("shares_projects") val sharesProjects: Boolean = false
) {
    val companyId: Long get() = workspaceId

    val isMember: Boolean get() = status == STATUS_ACCEPTED && userId != null

    /** The link of a pending invitation, or null for a member. */
    val invitation: String? get() = if (isMember) null else inviteLink

    val avatarUrl: String? get() = profilePic

    val userKey: Long? get() = userId

    /** This member's permission on the design, or null when it isn't shared with them. */
    fun permissionFor(project: Project?): TeamPermission? =
        project?.permissions?.firstOrNull { it.userId != null && it.userId == userId }

    override fun equals(other: Any?) = other is TeamMember && other.id == id && other.workspaceId == workspaceId

    override fun hashCode() = 31 * id.hashCode() + workspaceId.hashCode()

    companion object {
        const val STATUS_ACCEPTED = 1
    }
}
