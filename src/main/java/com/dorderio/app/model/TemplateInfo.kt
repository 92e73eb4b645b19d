package com.dorderio.app.model

import com.dorderio.app.utilities.urlToThumb
import com.google.gson.annotations.SerializedName

/**
 * A template of "brand/companies/{company}/templates": a ready-made design in one format that
 * users create designs from. Premium templates cost credits for users without a subscription,
 * unless the template or its format is unlocked. Images come in renderings picked by a size path
 * ("/344/" thumbnails, "/877/" previews, "/1754/" large).
 */
open class TemplateInfo : RecyclerItem {
    @SerializedName("id") var id: Long = 0L
    @SerializedName("encoded_id") var encodedId: String = ""
    @SerializedName("name") var name: String? = null
    @SerializedName("title") var title: String? = null
    /** The id of the template's format. */
    @SerializedName("format") var formatId: Long = 0L
    @SerializedName("format_name") var formatName: String? = null
    @SerializedName("is_premium") var isPremium: Boolean = false
    /** What the template costs, for users who pay with credits. */
    @SerializedName("credits") var credits: Int = 1
    /** The rendered template image. */
    @SerializedName("url") var url: String? = null
    /** Width per height, in thousandths, used to lay out previews of unknown size. */
    @SerializedName("aspect_ratio") var aspectRatio: Long? = null
    /** A set of templates meant to be used together, which the user picks from. */
    @SerializedName("is_template_set") var isTemplateSet: Boolean = false
    /** The company limits what designs made from it may change. */
    @SerializedName("has_restrictions") var hasRestrictions: Boolean = false
    @SerializedName("is_public") var isPublic: Boolean = false
    @SerializedName("is_hidden") var isHidden: Boolean = false

    /**
     * The template's format ([formatId]) among the cached formats, as the Java screens read it
     * (`getFormat()`); null while it isn't cached.
     */
    val cachedFormat: CachedAccount?
        @JvmName("getFormat") get() = Cache.leafFormats.firstOrNull { it.id == formatId.toString() }

    /** The size of the preview once loaded, where no format gives it. */
    @Transient var size: Size? = null

    val templateId: Long get() = id

    val displayName: String? get() = title ?: name

    /** Credits a design from this template costs in [format]; 0 for free templates and formats. */
    fun requiredCredit(format: CachedAccount?): Int =
        if (!isPremium || format != null && (format.isFree || format.isUnlocked)) 0 else credits

    fun credits(format: CachedAccount?) = requiredCredit(format)

    fun creditsFor(format: CachedAccount?) = requiredCredit(format)

    /** The thumbnail for the template lists. */
    open fun thumbUrl(format: CachedAccount?, project: Project?): String? = url?.urlToThumb("/344/")

    /** The preview; [fallback] asks for the original rendering after a preview failed to load. */
    open fun previewUrl(format: CachedAccount?, project: Project?, fallback: Boolean = false): String? =
        url?.let { if (fallback) it else it.urlToThumb("/877/") }

    /** The rendering that suits an image of the given size in pixels. */
    fun imageUrl(width: Number?, height: Number?, fallback: Boolean): String? =
        url?.let { if (fallback) it else it.urlToThumb(sizePath(width, height)) }

    override fun equals(other: Any?) = other is TemplateInfo && other.javaClass == javaClass && other.id == id

    override fun hashCode() = id.hashCode()

    companion object {
        /** The smallest rendering at least as large as the image shown. */
        fun sizePath(width: Number?, height: Number?): String {
            val largest = maxOf(width?.toInt() ?: 0, height?.toInt() ?: 0)
            return when {
                largest in 1..344 -> "/344/"
                largest in 345..877 -> "/877/"
                else -> "/1754/"
            }
        }
    }
}
