package com.dorderio.app.model

import com.google.gson.annotations.SerializedName

/**
 * A progress message of an automation, as the push notifications and the design web socket send
 * it: `{"status": "customization_progress", "type": "...", "progress": 3, "total": 10,
 * "design_id": "...", "folder_id": 5, "refresh_folder_id": 5, "company_id": 12, "notification_id": 7}`.
 * Which ids are present says what finished: a design, a folder of designs, or a company's templates.
 */
class AutomationProgress(
    @SerializedName("status") val status: String? = null,
    /** The kind of task, such as "linked_workspace_templates_forced_propagation". */
    @SerializedName("type") val type: String? = null,
    /** Items done so far. */
    @SerializedName("progress") val progress: Int? = null,
    /** Items in all. */
    @SerializedName("total") val total: Int? = null,
    /** The encoded id of the design created. */
    @SerializedName("design_id") val designId: String? = null,
    /** The folder the designs are created in. */
    @SerializedName("folder_id") val folderId: Long? = null,
    /** A folder whose contents changed and should be loaded again. */
    @SerializedName("refresh_folder_id") val refreshFolderId: Long? = null,
    @SerializedName("company_id") val companyId: Long? = null,
    /** The notification showing the progress. */
    @SerializedName("notification_id") val notificationId: Int? = null,
    /** What was made; taken from the pending request where the message lacks it. */
    @SerializedName("title") var title: String? = null,
    @SerializedName("description") var description: String? = null,
    @SerializedName("thumbnail_url") var thumbnailUrl: String? = null,
    /** The template collection (campaign) whose designs the automation creates. */
    @SerializedName("campaign_id") val campaignId: Long? = null
)
