package com.dorderio.app.model

import com.google.gson.annotations.SerializedName

/**
 * A placeholder of a template that the user fills before a design is made from it (a text, a
 * color, an image, a logo or an icon), with the value the user gave. The template describes its
 * placeholders as `{"asset": {"type": "LOGO", "name": "Logo", "tooltip": "…", "max_length": 40,
 * "brand_assets_only": false, "folders": [3, 4]}, "value": "https://…"}`.
 */
class TemplatePlaceholder(
    @SerializedName("asset") val asset: Asset,
    /** The text, color ("#RRGGBB") or image URL the placeholder is filled with. */
    @SerializedName("value") var value: String? = null,
    /** The thumbnail of an image value. */
    @SerializedName("thumb_url") var thumbUrl: String? = null
) {
    /** The size of an uploaded image before it was scaled down. */
    @SerializedName("original_size") var originalSize: Size? = null

    /** Set while the chosen image is being uploaded. */
    @Transient var uploading: Boolean = false

    val url: String? get() = value

    /** Empties the placeholder. */
    fun clear() {
        value = null
        thumbUrl = null
        originalSize = null
        uploading = false
    }

    /**
     * What the template says about a placeholder: its kind, label and help text, the longest text
     * it takes, and where its images or colors may come from.
     */
    class Asset(
        @SerializedName("type") val type: TemplateAssetType = TemplateAssetType.TEXT,
        @SerializedName("name") val name: String? = null,
        @SerializedName("tooltip") val tooltip: String? = null,
        @SerializedName("max_length") val maxLength: Int? = null,
        /** Only brand kit items may fill it. */
        @SerializedName("brand_assets_only") val brandAssetsOnly: Boolean = false,
        /** The brand kit folders its items are picked from. */
        @SerializedName("folders") val folders: List<Long>? = null
    )
}
