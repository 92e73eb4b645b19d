package com.dorderio.app.model

import android.graphics.Color
import androidx.annotation.ColorInt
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
    /** The company's brand colour ("#RRGGBB" in the list), or null when it has none. */
    @ColorInt val color: Int? = null,
    /**
     * The theme the company sets, as an AppCompatDelegate night mode (1 light, 2 dark, -1 follow
     * the system), or null when it leaves the choice to the user.
     */
    val nightMode: Int? = null,
    /** The id of the shared workspace this company belongs to, or null when it has none. */
    val workspace: Long? = null,
    /** True when the company has a plan (`pro`); only the server grants one. */
    val pro: Boolean = false,
    /** The name of the company's plan (`plan_name`), or null when it has none. */
    val planName: String? = null,
    /** The products the company has paid for (`paid_products`: their product keys). */
    val paidProducts: Set<String> = emptySet(),
    /** True unless the company turns the images tab off (`images_enabled` in its settings). */
    val imagesEnabled: Boolean = true,
    /** True unless the company turns the stock media off (`stock_allowed` in its settings). */
    val isStockAllowed: Boolean = true
) {
    constructor(jo: JSONObject) : this(
        id = jo.getLong("id"),
        key = jo.optString("domain", jo.optLong("id").toString()),
        name = jo.optString("name"),
        logo = jo.optString("logo").takeUnless { it.isEmpty() || jo.isNull("logo") },
        color = parseColor(jo.optString("color")),
        nightMode = if (jo.has("night_mode") && !jo.isNull("night_mode")) jo.getInt("night_mode") else null,
        workspace = if (jo.has("workspace") && !jo.isNull("workspace")) jo.getLong("workspace") else null,
        pro = jo.optBoolean("pro"),
        planName = jo.optString("plan_name").takeUnless { it.isEmpty() || jo.isNull("plan_name") },
        paidProducts = jo.optJSONArray("paid_products")?.let { keys -> (0 until keys.length()).map { keys.optString(it) }.filter { it.isNotEmpty() }.toSet() }.orEmpty(),
        imagesEnabled = jo.optJSONObject("settings")?.optBoolean("images_enabled", true) ?: true,
        isStockAllowed = jo.optJSONObject("settings")?.optBoolean("stock_allowed", true) ?: true
    )

    /** The company's domain, the key the app's settings use for it; same as [key]. */
    val domain: String
        get() = key

    /** The company's name as the settings show it; its domain when it has no name. */
    val displayName: String
        get() = name.ifEmpty { key }

    /** True when the company has paid for the product [productKey] (see [paidProducts]). */
    fun isPaidFor(productKey: String?): Boolean = productKey != null && productKey in paidProducts

    override fun equals(other: Any?) = other is Company && other.id == id

    override fun hashCode() = id.hashCode()

    override fun toString() = name

    private companion object {
        /** The colour [value] ("#RRGGBB" or "#AARRGGBB") names, or null for none or a malformed one. */
        @ColorInt
        fun parseColor(value: String?): Int? =
            if (value.isNullOrEmpty()) null else try {
                Color.parseColor(value)
            } catch (e: IllegalArgumentException) {
                null
            }
    }
}
