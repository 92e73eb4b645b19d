package com.dorderio.app.model

import com.google.gson.annotations.SerializedName

/**
 * A Facebook photo album: the Graph API album id ("me" for the photos the user is tagged in), its
 * name and the URL of its cover picture (for "me", a drawable resource id as text).
 */
data class AlbumItem(
    @SerializedName("id") val id: String,
    @SerializedName("name") val title: String,
    @SerializedName("image") val image: String?
)
