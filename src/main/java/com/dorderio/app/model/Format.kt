package com.dorderio.app.model

import com.google.gson.annotations.SerializedName

/**
 * A template collection (campaign) of a company: a named group of layout formats with their
 * templates, for example "Summer sale". A workspace collection can propagate its templates to the
 * member companies, and an automated one has designs created for the user ("generating" while that
 * runs).
 */
class Format {
    @SerializedName("id") var id: Long = 0L
    @SerializedName("key") var key: String = ""
    @SerializedName("name") var name: String = ""
    @SerializedName("title") var title: String = ""
    /** The company the collection belongs to; null for the user's own company. */
    @SerializedName("company_id") var companyId: Long? = null
    @SerializedName("company_domain") var companyDomain: String? = null
    /** The layout formats the collection's templates come in. */
    @SerializedName("formats") var formats: List<CachedAccount> = emptyList()
    @SerializedName("featured") var isFeatured: Boolean = false
    /** Only paying users can open it. */
    @SerializedName("locked") var isLocked: Boolean = false
    /** Designs are created automatically from this collection's templates. */
    @SerializedName("automated") var isAutomated: Boolean = false
    /** The user has switched the automation on. */
    @SerializedName("automation_enabled") var isAutomationEnabled: Boolean = false
    /** A workspace collection whose templates are copied to the member companies. */
    @SerializedName("propagating") var isPropagating: Boolean = false
    /** Automated designs are being created now. */
    @SerializedName("generating") var isGenerating: Boolean = false
    /** How far the creation got, 0–100, while generating. */
    @SerializedName("progress") var progress: Int? = null
    /** Whether the user may move it in the list. */
    @SerializedName("orderable") var isOrderable: Boolean = true
    @SerializedName("printable") var isPrintable: Boolean = false
    /** The name of the company the collection belongs to. */
    @SerializedName("company_name") var companyName: String? = null

    /** How far the creation got, 0–100 (the same as [progress]; 0 when unknown). */
    var progressPercent: Int
        get() = progress ?: 0
        set(value) { progress = value }

    /** Only paying users can open it (the same as [isLocked]). */
    val isPremium: Boolean get() = isLocked

    /** Designs can be created automatically from it (the same as [isAutomated]). */
    val isAutomatable: Boolean get() = isAutomated

    /** The id of the campaign this collection is, as the automation endpoints name it (the same as [id]). */
    val campaignId: Long get() = id

    /** "automated" for a collection whose designs are created automatically, else null. */
    val type: String? get() = if (isAutomated) TYPE_AUTOMATED else null

    /** The company whose collections this entry stands for: a workspace's entry (id 0) lists the workspace's. */
    val homeId: Long? get() = companyId

    /** The key the collection's company is also known by, for fetching its collections. */
    val subKey: String? get() = key.ifEmpty { null }

    override fun equals(other: Any?) = other is Format && other.id == id && other.key == key && other.companyId == companyId

    override fun hashCode() = 31 * id.hashCode() + key.hashCode()

    override fun toString() = name

    companion object {
        const val TYPE_AUTOMATED = "automated"
    }
}
