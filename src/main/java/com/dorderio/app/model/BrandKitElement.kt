package com.dorderio.app.model

import android.util.LongSparseArray
import com.dorderio.app.fragments.library.BrandKitAssetType
import com.dorderio.app.fragments.library.BrandKitContext
import org.json.JSONObject

/**
 * A brand kit item placed into designs as a picture or text: a logo, icon, image element or text.
 * Its "data" holds `{"name": "…", "source": "https://…", "svg": "<svg…>", "width": 200, "height": 100,
 * "type": 1, "content": "…", "color": 16777215}` as far as the kind has them; "type" 1 marks a design
 * element (drawn as a sticker), 2 a photo.
 */
open class BrandKitElement : BrandKitAsset {
    var source: String? = null
    var svgString: String? = null
    var size: Size? = null
    /** 1 for a design element, 2 for a photo, null when unknown. */
    var elementType: Int? = null
    /** The text of a text item. */
    var content: String? = null
    /** The text color as 0xBBGGRR, for text items. */
    var color: Int? = null
    /** How a text item looks. */
    var textSettings: TextSettings? = null

    constructor(type: String) : super(0L, type, 0, 0L)

    constructor(joAsset: JSONObject) : super(joAsset) {
        joAsset.optJSONObject("data")?.let { data ->
            source = data.optString("source").ifEmpty { null }
            svgString = data.optString("svg").ifEmpty { null }
            if (data.has("width") && data.has("height"))
                size = Size(data.optDouble("width"), data.optDouble("height"))
            elementType = if (data.has("type")) data.optInt("type") else null
            content = if (data.has("content")) data.optString("content") else null
            color = if (data.has("color")) data.optInt("color") else null
        }
    }

    override val imageType: Int? get() = elementType

    override val url: String? get() = source

    /** Whether the picture is a vector drawing. */
    val isVector: Boolean get() = svgString != null || source?.endsWith(".svg", true) == true

    /** A single-color icon, whose color may be changed without asking. */
    val cleanIcon: Boolean get() = type.equals(BrandKitAssetType.ICON.name, true)

    /** Sets the text color, given as 0xBBGGRR. */
    fun updateColor(bgr: Int) {
        color = bgr
    }

    /** Sets the text color, given as 0xBBGGRR; see [updateColor]. */
    fun setTextColor(bgr: Int) = updateColor(bgr)

    /** Sets the text color, given as 0xBBGGRR; see [updateColor]. */
    fun applyColor(bgr: Int) = updateColor(bgr)

    /** How a text item looks; see [textSettings]. */
    var settings: TextSettings?
        get() = textSettings
        set(value) { textSettings = value }

    override fun content(): String? = content

    override fun toMedia(): Media = super.toMedia().also { media ->
        media.svgString = svgString
        size?.let { media.size = Size(it.width, it.height) }
    }

    fun media(): Media = toMedia()

    override fun addToJson(jo: JSONObject): JSONObject = jo.apply {
        source?.let { put("source", it) }
        svgString?.let { put("svg", it) }
        size?.let { put("width", it.width.toDouble()).put("height", it.height.toDouble()) }
        elementType?.let { put("type", it) }
        content?.let { put("content", it) }
        color?.let { put("color", it) }
    }

    override fun clone(): BrandKitElement = BrandKitElement(toJson().put("id", id)).also { it.textSettings = textSettings?.clone() }

    /** Puts the item first in its folder's cached list; see [BrandKitAsset.addToContext]. */
    protected fun <T : BrandKitAsset> LongSparseArray<List<T>>.addFirst(item: T, checkUnique: Boolean): Boolean {
        val list = get(item.folderId)
        if (checkUnique && (list == null || list.any { it.id == item.id }))
            return false
        put(item.folderId, ArrayList<T>().apply { add(item); addAll(list.orEmpty()) })
        return true
    }
}

/** A logo of the brand kit. */
class BrandKitLogo : BrandKitElement {
    constructor(type: String = BrandKitAssetType.LOGO.toString()) : super(type)
    constructor(joAsset: JSONObject) : super(joAsset)

    override fun addToContext(context: BrandKitContext, position: Long, checkUnique: Boolean): BrandKitAssetType? =
        if (getLogos(context).addFirst(this, checkUnique)) BrandKitAssetType.LOGO else null

    override fun clone(): BrandKitLogo = BrandKitLogo(toJson().put("id", id))
}

/** An icon of the brand kit. */
class BrandKitIcon : BrandKitElement {
    constructor(type: String = BrandKitAssetType.ICON.toString()) : super(type)
    constructor(joAsset: JSONObject) : super(joAsset)

    override fun addToContext(context: BrandKitContext, position: Long, checkUnique: Boolean): BrandKitAssetType? =
        if (getIcons(context).addFirst(this, checkUnique)) BrandKitAssetType.ICON else null

    override fun clone(): BrandKitIcon = BrandKitIcon(toJson().put("id", id))
}

/** A text of the brand kit, such as a slogan. */
class BrandKitText : BrandKitElement {
    constructor(type: String = BrandKitAssetType.TEXT.toString()) : super(type)
    constructor(joAsset: JSONObject) : super(joAsset)

    var text: String?
        get() = content
        set(value) { content = value }

    override fun addToContext(context: BrandKitContext, position: Long, checkUnique: Boolean): BrandKitAssetType? =
        if (getTexts(context).addFirst(this, checkUnique)) BrandKitAssetType.TEXT else null

    override fun clone(): BrandKitText = BrandKitText(toJson().put("id", id)).also { it.textSettings = textSettings?.clone() }
}
