package com.dorderio.app.model

import org.json.JSONObject

/**
 * A company (workspace) the user belongs to, one entry of the companies list:
 * `{"id": 12, "domain": "acme", "name": "Acme", "logo": "https://…", "color": "#FF0000", "night_mode": 2, "workspace": 3}`.
 * The domain is the key the app's settings use for the company.
 */
class Company(
    val id: Long,
    val key: String,
    val name: String,
    val logo: String? = null,
    val color: String? = null,
    /**
     * The theme the company sets, as an AppCompatDelegate night mode (1 light, 2 dark, -1 follow
     * the system), or null when it leaves the choice to the user.
     */
    val nightMode: Int? = null,
    /** The id of the shared workspace this company belongs to, or null when it has none. */
    val workspace: Long? = null
) {
    constructor(jo: JSONObject) : this(
        id = jo.getLong("id"),
        key = jo.optString("domain", jo.optLong("id").toString()),
        name = jo.optString("name"),
        logo = jo.optString("logo").ifEmpty { null },
        color = jo.optString("color").ifEmpty { null },
        nightMode = if (jo.has("night_mode") && !jo.isNull("night_mode")) jo.getInt("night_mode") else null,
        workspace = if (jo.has("workspace") && !jo.isNull("workspace")) jo.getLong("workspace") else null
    )

    override fun equals(other: Any?) = other is Company && other.id == id

    override fun hashCode() = id.hashCode()

    override fun toString() = name
}
