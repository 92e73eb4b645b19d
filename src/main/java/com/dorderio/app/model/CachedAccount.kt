package com.dorderio.app.model

import com.google.gson.annotations.SerializedName
import java.text.DecimalFormat

/**
 * A design format: a named page size (for example "Instagram post", 1080 × 1080 px, or "Letter",
 * 8.5 × 11 in) that designs are created in. Formats are listed in their sections ([AccountInfo]),
 * and the user's own sizes are formats with [isCustom] set. A design keeps its format as
 * "project_format", and screens pass a format to each other as JSON ("argLayoutFormat").
 */
open class CachedAccount : AccountInfo() {
    @SerializedName("width") var width: Float = 0f
    @SerializedName("height") var height: Float = 0f
    /** "px", "in", "mm" or "cm". */
    @SerializedName("unit") var unit: String? = null

    /** The unit the format's dimensions are measured in, as print checks read it; see [unit]. */
    val dimensionsMM: String? get() = unit
    @SerializedName("custom") var isCustom: Boolean = false
    @SerializedName("printable") private var printable: Boolean = false
    /** The country the format belongs to, lower case ("in" for Indian paper sizes), if any. */
    @SerializedName("country_code") var countryCode: String? = null
    @SerializedName("image_url") var imageUrl: String? = null
    /** The section the format was listed in. */
    @SerializedName("category") var category: String? = null
    @SerializedName("page_count") var pageCount: Int = 1
    /** The collection (campaign) whose templates use this format, 0 if none. */
    @SerializedName("campaign_id") var campaignId: Long = 0L
    /** A longer description, such as the paper size's standard name. */
    @SerializedName("details") var details: String = ""
    /** A certified format (such as the certified paper sizes of the certificates app). */
    @SerializedName("certified") var isCertified: Boolean = false
    /** Where the format's templates come from (its template set); null when it has none of its own. */
    @SerializedName("template_source") var templateSource: String? = null
    /** The layout the format's templates are built on; null when the format has none. */
    @SerializedName("layout") var layout: String? = null
    /** Templates in this format cost no credits. */
    @SerializedName("free") var isFree: Boolean = false
    /** The user has unlocked this format's premium templates. */
    @SerializedName("unlocked") var isUnlocked: Boolean = false
    /** Shown but not selectable, like standard sizes without a translated name. */
    @SerializedName("locked") var locked: Boolean = false

    override val isPrintable: Boolean
        get() = printable

    /** Whether the format can be chosen now: switched on, let through by the unit filter and not locked. */
    val isAvailable: Boolean
        get() = isEnabledAndUnfiltered && !locked

    /** A format for screens only, which can't be ordered as a print. */
    val isDigital: Boolean
        get() = !isPrintable

    /** The name to fall back on when the format has no title. */
    val defaultName: String
        get() = name.ifEmpty { title }

    val formatName: String
        get() = title.ifEmpty { name }

    /** The title the format is shown under; empty when it has none (then screens show [name]). */
    val displayName: String
        get() = title

    /** The format's size ([width] × [height], in its [unit]); null when it has none. */
    val dimensions: Size?
        get() = if (width > 0f && height > 0f) Size(width, height) else null

    /** The size as text, for example "8.5 × 11 in". */
    val sizeText: String
        get() = "${number.format(width)} × ${number.format(height)}${unit?.let { " $it" }.orEmpty()}"

    val measurements: String get() = sizeText

    val sizeDescription: String get() = sizeText

    val txt: String get() = sizeText

    val label: String get() = sizeText

    /**
     * What the format's button shows: its name, and as its icon the short paper name (such as
     * "A4") when the format is a standard paper size.
     */
    val iconInfo: IconInfo
        get() = IconInfo(
            iconRes = 0,
            text = formatName.ifEmpty { sizeText },
            iconText = PAPER_NAME.find(formatName)?.value?.uppercase()
        )

    class IconInfo(val iconRes: Int, val text: String, val iconText: String?)

    private companion object {
        val number = DecimalFormat("0.##")
        val PAPER_NAME = Regex("\\b[ABC](10|[0-9])\\b", RegexOption.IGNORE_CASE)
    }
}
