package limits

import com.dorderio.app.Dorderio

/** How many people a workspace holds. */
object UserLimits {

    /** The users a Pro+ workspace holds when the remote configuration doesn't say. */
    private const val DEFAULT_MAX_USERS = 10

    /**
     * The most users a Pro+ workspace holds, the owner's team members and pending invitations
     * together: the "max_users" of the remote configuration's "team" section.
     */
    val maxUsers: Int
        get() = Dorderio.config.optJSONObject("team")?.optInt("max_users", DEFAULT_MAX_USERS) ?: DEFAULT_MAX_USERS
}
