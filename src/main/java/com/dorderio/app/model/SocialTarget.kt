package com.dorderio.app.model

import com.dorderio.app.utilities.App
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

/**
 * An account or page that scheduled posts go to: the social network ([app]), the network's id and
 * name for it, its picture, and the credentials the scheduler posts with. Two targets are the same
 * when the network and id match; [toString] gives that key, for example "FACEBOOK 123".
 */
class SocialTarget(
    @SerializedName("app") val app: App,
    @SerializedName("id") val id: String,
    @SerializedName("name") val name: String,
    @SerializedName("image_url") private val picture: String? = null,
    @SerializedName("token") val token: String = "",
    /** The OAuth 1 token secret (Twitter). */
    @SerializedName("secret") val secret: String? = null,
    /** When [token] stops working, in milliseconds since 1970; 0 when not known (the scheduler signs in again). */
    @SerializedName("expires_at") val expiresAt: Long = 0L,
    /** A Facebook or LinkedIn page rather than the user's own profile. */
    @SerializedName("is_page") val isPage: Boolean = false,
    /** Whether posts go to the page itself rather than as the user. */
    @SerializedName("post_to_page") val postToPage: Boolean = false,
    /** The app's signed-in session with the network (Twitter), if there is one. */
    @SerializedName("session_id") val sessionId: String? = null
) {
    /**
     * A page the user manages, with its own [accessToken]; [expires] is when the user's token, which
     * the page token came from, expires. [scheduler] marks pages that allow scheduled posting.
     */
    constructor(app: App, id: String, name: String, imageUrl: String?, accessToken: String, expires: Long, scheduler: Boolean) :
        this(app, id, name, imageUrl, accessToken, null, expires, isPage = true, postToPage = scheduler)

    /**
     * A target known only from a scheduled post: its network, the owner's id on it (which also
     * stands in for the name) and the expiry the server gave, in milliseconds as text ("" if none).
     */
    constructor(app: App, ownerId: String, userName: String, expired: String) :
        this(app, ownerId, userName, expiresAt = expired.toLongOrNull() ?: 0L)

    val network: App get() = app

    /** The token the network's API is called with (the same as [token]). */
    val accessToken: String get() = token

    /** The network's name as the user sees it, for example "Facebook". */
    val networkName: String get() = app.displayName

    /** The network's name, as the messages about the target name it; see [networkName]. */
    val appName: String get() = app.appName

    /** LinkedIn's pages are company pages. */
    val isCompanyPage: Boolean get() = isPage

    /** The network's name, shown under the account's name. */
    val label: String get() = app.name.lowercase().replaceFirstChar { it.uppercase() }

    val imageUrl: String? get() = picture

    fun imageUrl(): String? = picture

    fun toJson(): String = Gson().toJson(this)

    override fun equals(other: Any?) = other is SocialTarget && other.app == app && other.id == id

    override fun hashCode() = 31 * app.hashCode() + id.hashCode()

    override fun toString() = "${app.name} $id"

    companion object {
        /** The longest text each network takes in a post. */
        val characterLimits: Map<App, Int> = mapOf(
            App.TWITTER to 280,
            App.LINKEDIN to 3000,
            App.PINTEREST to 500,
            App.FACEBOOK to 63206
        )
    }
}
