package com.dorderio.app.model

import com.google.gson.annotations.SerializedName

/**
 * A font picked for text: the family and its variant (for example "Regular", "700" or
 * "700italic"), with the CSS style and whether it is the design's default font. Fonts are loaded
 * by family name and [key].
 */
class FontSelection(
    @JvmField @SerializedName("family") val family: FontFamily,
    @JvmField @SerializedName("variant") val variant: String?,
    @JvmField @SerializedName("style") val style: String? = variant,
    @SerializedName("is_default") val isDefault: Boolean = false
) {
    /** Set when the design asks for this font but the device can't load it. */
    @SerializedName("missing") var missing: Boolean = false

    var underlined: Boolean = false

    val familyName: String get() = family.familyName

    /** The font family chosen; see [family]. */
    val fontFamily: FontFamily get() = family

    /** The style chosen, under which the family names its file ([FontFamily.variantFiles]); see [selected]. */
    val sourceUrl: String get() = selected

    /** The variant as the font loader names it. */
    val selected: String get() = variant ?: "Regular"

    /** Identifies the loaded typeface: the family and variant, for example "Nunito:700italic". */
    val key: String get() = "$familyName:$selected"

    val italic: Boolean get() = selected.contains("italic", ignoreCase = true) || style.equals("italic", ignoreCase = true)

    val bold: Boolean
        get() = selected.contains("bold", ignoreCase = true) || (selected.filter { it.isDigit() }.toIntOrNull() ?: 400) >= 600

    override fun equals(other: Any?) = other is FontSelection && other.familyName == familyName && other.selected == selected

    override fun hashCode() = key.hashCode()

    override fun toString() = key
}
