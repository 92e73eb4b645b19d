package com.dorderio.app.model

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import org.json.JSONObject
import java.io.Serializable
import java.text.NumberFormat
import java.util.Currency

/**
 * Something placed in a design that may need a license: a stock photo ([Media]) or a sticker,
 * shape or background ([EditorElement]). Marketplace items ("business/marketplace/search/…") carry
 * how they are licensed — the license model ("subscription", "rights_managed", "royalty_free",
 * "business"…), a price code or a credit price — and the renditions the marketplace offers.
 * Once the user owns a license, the purchase is kept with the item and the licensed file becomes a
 * brand kit [asset].
 */
abstract class Licenseable : Serializable {
    /** The marketplace's id of the item, which licenses are obtained for. */
    @SerializedName("license_id") open var licenseId: String? = null
    /** The size of the thumbnail, once known. */
    @SerializedName("thumb_size") open var thumbSize: Size? = null
    @SerializedName("thumb_url") var thumbUrl: String? = null
    @SerializedName("url") var url: String? = null
    @SerializedName("description") var description: String? = null
    /** The stock provider, for example "sstk". */
    @SerializedName("provider") var provider: String? = null
    /** How the item is licensed, for example "subscription" or "royalty_free". */
    @SerializedName("model") var model: String? = null
    @SerializedName("collection") var collection: String? = null
    /** "Image", "Illustration" or "Vector". */
    @SerializedName("content_type") var contentType: String? = null
    /** The store price tier of a one-off purchase; null when the item isn't sold one-off. */
    @SerializedName("price_code") var priceCode: String? = null
    @SerializedName("price") var price: Double? = null
    @SerializedName("currency") var currency: String? = null
    /** What the item costs in credits; 0 when it can't be paid with credits. */
    @SerializedName("credits") var requiredCredits: Int = 0
    /** Whether the user's subscription covers the item. */
    @SerializedName("included_in_subscription") var includedInSubscription: Boolean = false
    /** The item's renditions, smallest first. */
    @SerializedName("versions") var versions: MutableList<LicenseableVersion>? = null
    /** The purchase the license was obtained with, as its JSON. */
    @SerializedName("purchase") var purchaseJson: String? = null
    /** The licensed file in the brand kit, once the user owns a license. */
    @Transient var asset: BrandKitAsset? = null
    /**
     * The id of the editor element this item will replace once placed ("background" for the page
     * background); null when it is added as a new element. Kept through the licensing screens.
     */
    @SerializedName("will_replace_svg_id") var willReplaceSvgId: String? = null

    /** Whether the item is not free to use: its model isn't free and it has a price, a credit price or a model. */
    val paid: Boolean
        get() = model != FREE_MODEL && (priceCode != null || requiredCredits > 0 || model != null)

    /** Offered to business users only; others are offered the business plan. */
    val businessUpsell: Boolean
        get() = model == BUSINESS_MODEL

    var purchaseData: JSONObject?
        get() = purchaseJson?.let { JSONObject(it) }
        set(value) { purchaseJson = value?.toString() }

    val joPurchase: JSONObject? get() = purchaseData

    /** The price tier or credit price, for logs. */
    val priceCodeOrCredits: String get() = priceCode ?: "$requiredCredits credits"

    /** The price in its currency, for example "$4.99"; null without a price. */
    val formattedPrice: String?
        get() = price?.let { amount ->
            NumberFormat.getCurrencyInstance().apply {
                this@Licenseable.currency?.let { code -> runCatching { Currency.getInstance(code) }.getOrNull()?.let { currency = it } }
            }.format(amount)
        }

    /**
     * The rendition to show as a thumbnail: on a large layout the largest, otherwise the smallest
     * that is at least [MIN_THUMB_SIZE] on its longer side; with [allowLarger], a larger one when
     * no rendition is small enough. Null without renditions of positive size.
     */
    fun getBestThumbVersion(large: Boolean, allowLarger: Boolean = false): LicenseableVersion? {
        val sized = versions.orEmpty().filter { it.width > 0f && it.height > 0f }.sortedBy { it.width * it.height }
        if (sized.isEmpty()) return null
        val wanted = if (large) MIN_THUMB_SIZE * 2 else MIN_THUMB_SIZE
        return sized.firstOrNull { maxOf(it.width, it.height) >= wanted }
            ?: if (allowLarger || large) sized.last() else sized.first()
    }

    /**
     * The rendition to show full size: the one named [sizeKey] (such as "tab", slashes ignored) if
     * the item has it, otherwise the largest; with [putJpg], JPEG renditions are preferred to the
     * others of their size, for storing as a photo. Null without renditions.
     */
    fun getBestLargeVersion(sizeKey: String? = null, putJpg: Boolean = false): LicenseableVersion? {
        val all = versions.orEmpty()
        sizeKey?.trim('/')?.takeIf { it.isNotEmpty() }?.let { key -> all.firstOrNull { it.key == key }?.let { return it } }
        val isJpg = { version: LicenseableVersion -> version.url.substringBefore('?').let { it.endsWith(".jpg", true) || it.endsWith(".jpeg", true) } }
        return all.maxWithOrNull(compareBy<LicenseableVersion> { it.width * it.height }.thenBy { putJpg && isJpg(it) })
    }

    /** Takes over the license data of [other], which stands for the same marketplace item. */
    open fun copyLicenseDataFrom(other: Licenseable) {
        licenseId = other.licenseId
        thumbUrl = other.thumbUrl ?: thumbUrl
        url = other.url ?: url
        description = other.description
        provider = other.provider
        model = other.model
        collection = other.collection
        contentType = other.contentType
        priceCode = other.priceCode
        price = other.price
        currency = other.currency
        requiredCredits = other.requiredCredits
        includedInSubscription = other.includedInSubscription
        versions = other.versions?.toMutableList()
        purchaseJson = other.purchaseJson
        asset = other.asset
    }

    /** The item as JSON, without its licensed asset, for passing it to the payment screens. */
    fun copyOnlyData(): String = Gson().toJson(this)

    /**
     * A rendition of a marketplace item: its name (such as "preview" or "huge"), URL and size.
     */
    class LicenseableVersion(
        @SerializedName("key") val key: String,
        @SerializedName("url") val url: String,
        @SerializedName("width") val width: Float,
        @SerializedName("height") val height: Float
    ) : Serializable {
        val size: Size get() = Size(width, height)

        /** Width over height; 0 for a rendition without height. */
        val aspectRatio: Float get() = if (height > 0f) width / height else 0f
    }

    companion object {
        /** Thumbnails are at least this large, in pixels. */
        const val MIN_THUMB_SIZE = 300f
        const val FREE_MODEL = "free"
        const val BUSINESS_MODEL = "business"
    }
}
