package com.dorderio.app.model

import com.google.gson.annotations.SerializedName

/**
 * A section of the design formats offered on the create screen (for example "Social media" or
 * "Print"), holding its formats. A format ([CachedAccount]) is itself a section with no formats of
 * its own, so both can be listed together. Sections come from the company's formats list and are
 * cached as JSON per company; the app adds its own sections with the fixed ids "CUSTOM_FORMATS"
 * (the user's custom sizes) and "PRINTABLE_FORMATS".
 */
open class AccountInfo {
    @SerializedName("id") var id: String = "0"
    @SerializedName("key") private var keyValue: String? = null
    @SerializedName("title") var title: String = ""
    @SerializedName("name") var name: String = ""
    @SerializedName("description") var description: String? = null
    /** A short label shown on the section, such as "New". */
    @SerializedName("tag") var tag: String? = null
    @SerializedName("thumb_url") var thumbUrl: String? = null
    @SerializedName("formats") var formats: List<CachedAccount> = emptyList()
    /** Sections and formats the user switched off stay listed but are not offered. */
    @SerializedName("enabled") var isEnabled: Boolean = true
    /** Whether the current unit filter (metric or imperial sizes) lets this section show. */
    @SerializedName("unfiltered") var isUnfiltered: Boolean = true

    /** Identifies the section in filters and tests; the id unless the server gives a key. */
    var key: String
        get() = keyValue ?: id
        set(value) { keyValue = value }

    /** The company whose section this is, for a company's own section (with no id of its own). */
    @SerializedName("company_id") var companyId: Long? = null
    /** The domain of the company's templates ([companyId]), which its templates are filtered by. */
    @SerializedName("company_domain") var domain: String? = null

    /** The section's code, such as "ALL", "CUSTOM_FORMATS" or "PRINTABLE_FORMATS" (its [key]). */
    val code: String
        get() = key

    /** The key the section's cached lists and saved order are stored under. */
    var cachedId: String
        get() = key
        set(value) { key = value }

    /** The formats of this section, as the format lists read them. */
    val items: List<CachedAccount> get() = formats

    /** The formats of this section; see [items]. */
    val accounts: List<CachedAccount> get() = formats

    /** The formats of this section, in its saved order. */
    var children: List<CachedAccount>
        get() = formats
        set(value) { formats = value }

    var enabled: Boolean
        @JvmName("getEnabledValue") get() = isEnabled
        @JvmName("setEnabledValue") set(value) { isEnabled = value }

    val isEnabledAndUnfiltered: Boolean
        get() = isEnabled && isUnfiltered

    /** Whether the section holds formats that can be ordered as prints. */
    open val isPrintable: Boolean
        get() = formats.any { it.isPrintable }

    override fun equals(other: Any?) = other is AccountInfo && other.javaClass == javaClass && other.id == id && other.key == key

    override fun hashCode() = 31 * id.hashCode() + key.hashCode()

    override fun toString() = title.ifEmpty { name }
}
