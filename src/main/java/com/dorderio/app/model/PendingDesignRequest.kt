package com.dorderio.app.model

import com.google.gson.annotations.SerializedName

/**
 * A design creation the app has asked an automation for and is waiting on, stored as JSON in the
 * user's preferences ("prefsKeyAutoCreateRequests") until it completes. A request made before the
 * server gave it a creation id carries the creation id "###TEMP###".
 */
class PendingDesignRequest(
    /** The design (or, for a workspace, the format) the request creates. */
    @SerializedName("design_id") val designId: String? = null,
    @SerializedName("type") val type: AutomationType? = null,
    /** The company the request is for. */
    @SerializedName("contact_id") val contactId: Long? = null,
    /** For a propagation, the company the templates come from. */
    @SerializedName("prop_from_id") val propFromId: String? = null,
    /** For a propagation, the format they go to. */
    @SerializedName("prop_to_id") val propToId: Long? = null,
    @SerializedName("creation_id") val creationId: String? = null,
    /** The encoded id of the design once it exists. */
    @SerializedName("project_id") val projectId: String? = null,
    @SerializedName("template_id") val templateId: Long? = null,
    /** The automation ids the server runs the request under. */
    @SerializedName("ids") val ids: List<String> = emptyList(),
    /** When the request was made, in milliseconds since 1970. */
    @SerializedName("timestamp") val timestamp: Long = System.currentTimeMillis(),
    /** The user who made the request. */
    @SerializedName("user_id") var userId: String? = null,
    /** The outcome once the automation finished; null while it runs. */
    @SerializedName("result") var result: String? = null,
    /** What the automation makes, as it was announced when it was asked for. */
    @SerializedName("title") var title: String? = null,
    @SerializedName("description") var description: String? = null,
    @SerializedName("thumbnail_url") var thumbnailUrl: String? = null
) {
    /** The automation id progress messages for this request carry (the first the server gave). */
    val automationId: String? get() = ids.firstOrNull()

    /** Identifies the request: its creation id, or the design it creates. */
    val id: String get() = creationId ?: designId.orEmpty()

    val companyId: Long? get() = contactId

    override fun equals(other: Any?) = other is PendingDesignRequest && other.id == id && other.type == type

    override fun hashCode() = id.hashCode()
}
