package com.dorderio.app.model

import com.google.gson.annotations.SerializedName

/**
 * A notification of the user's notifications list ("notifications" of the notifications check):
 * `{"id": 5, "type": "doc", "status": "parsed", "project_id": "aB3dE"}`. For "doc"
 * notifications the status tells how a PDF import went ("parsed" when it succeeded).
 */
class Notification(
    @SerializedName("id") val id: Long = 0L,
    @SerializedName("type") val type: String? = null,
    @SerializedName("status") val status: String? = null,
    /** The design the notification is about (its encoded id): for "doc" ones, the design the PDF was imported into. */
    @SerializedName("project_id") val url: String? = null
)
