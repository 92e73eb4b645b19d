package com.dorderio.app.model

import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken

/**
 * The signed-in Instagram account, stored as JSON under "prefsKeyInstagramUser" ("{}" when nobody
 * is signed in).
 */
class InstagramUser(
    @SerializedName("access_token") val accessToken: String? = null
)

class InstagramUserTypeToken : TypeToken<InstagramUser>()
