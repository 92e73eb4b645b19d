package com.dorderio.app.model

import android.text.format.DateUtils
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken

/**
 * A saved version of a design page, one entry of "api/page/versions":
 * `{"id": 12, "thumbnail_path": "designs/…/thumb.jpg", "created_at": 1700000000}`.
 */
class Version(
    @SerializedName("id") val id: Long = 0L,
    /** The version's thumbnail, relative to the templates bucket. */
    @SerializedName("thumbnail_path") val thumbnailPath: String = "",
    /** When the version was saved, in seconds since 1970. */
    @SerializedName("created_at") val createdAt: Long = 0L
) {
    /** How long ago the version was saved, for example "2 hours ago". */
    val age: String
        get() = DateUtils.getRelativeTimeSpanString(createdAt * 1000L, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString()
}

/**
 * Gson type of the list of versions.
 */
class VersionListType : TypeToken<List<Version>>()
