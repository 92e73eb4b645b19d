package com.dorderio.app.model

import android.content.Context
import com.dorderio.app.fragments.library.BrandKitAssetType
import com.dorderio.app.fragments.library.BrandKitContext
import org.json.JSONException
import org.json.JSONObject

/**
 * An item of a brand kit (the user's or the company's): a color, image, logo, icon, text, font,
 * folder, palette or placeholder content. The brand kit endpoints
 * ("brand/companies/{company}/assets/{type}s" and ".../library/{type}s") send each as
 * `{"id": 12, "type": "image", "order": 3, "folder": 5, "license_id": "…", "data": {"name": "…", …}}`,
 * where "data" holds the fields of the kind of item (see the subclasses). Items made on the device
 * and not saved yet have no id (0).
 */
abstract class BrandKitAsset : Cloneable {
    @JvmField val id: Long
    @JvmField val type: String
    /** The place of the item in its list. */
    @JvmField var order: Int
    /** The brand kit folder the item is in, 0 at the top level. */
    @JvmField var folderId: Long
    @JvmField var name: String = ""
    /** The marketplace license the item was obtained with, if it is a licensed file. */
    @JvmField var licenseId: String? = null
    /** Set when the item was read from the cache rather than the server. */
    @JvmField var fromCache: Boolean = false
    /** The JSON the item was read from. */
    @JvmField var jo: JSONObject? = null

    constructor(id: Long, type: String, order: Int, folderId: Long) {
        this.id = id
        this.type = type
        this.order = order
        this.folderId = folderId
    }

    constructor(joAsset: JSONObject) {
        id = joAsset.optLong("id")
        type = joAsset.optString("type")
        order = joAsset.optInt("order")
        folderId = joAsset.optLong("folder")
        licenseId = joAsset.optString("license_id").ifEmpty { null }
        jo = joAsset
        joAsset.optJSONObject("data")?.let { name = it.optString("name") }
    }

    var title: String
        get() = name
        set(value) { name = value }

    /** The name the item is shown and logged by: its name, or its kind while it has none. */
    open val displayName: String
        get() = name.ifEmpty { typeName }

    /** The id as the palette and color endpoints take it. */
    val eId: Long get() = id

    /** The kind of the item as the server names it; a folder names the kind of what it holds. */
    open val typeName: String get() = type

    /** Set on an item the app keeps before the server has a list to put it in. */
    var local: Boolean = false

    /** Set while the item stands in for content the user hasn't chosen yet. */
    var isPlaceholder: Boolean = false

    /** Set on an item made here that is being sent to the server for the first time. */
    @Transient var isNew: Boolean = false

    /** Set while the server still makes the item's files (its thumbnail may not be served yet). */
    @Transient var processing: Boolean = false

    /** For images, 1 when the image is a design element (sticker) rather than a photo. */
    open val imageType: Int? get() = null

    /** The text the item puts in a design, for items that are texts. */
    open fun content(): String? = null

    /** The file of the item on the server; null for items without one and for local items. */
    open val url: String? get() = null

    /** The item's thumbnail. */
    open val thumbUrl: String? get() = url

    /** The item as a photo for the pickers and the editor. */
    val media: Media get() = toMedia()

    /** Items made on the device that the server hasn't stored yet. */
    fun isLocal() = id <= 0L

    /** The file in the size that suits the screen of [context]. */
    open fun getDisplayUrl(context: Context): String? = url

    open fun toMedia(): Media = Media(Media.typeLibrary).also { media ->
        media.licenseId = licenseId ?: id.toString()
        media.url = url
        media.thumbUrl = thumbUrl
        media.description = name
    }

    /** Adds the fields of this kind of item to its "data" object. */
    open fun addToJson(jo: JSONObject): JSONObject = jo

    /** Java subclasses add their fields here (see [addToJson]); they may throw what [JSONObject.put] throws. */
    @Throws(JSONException::class)
    open fun fillJson(jo: JSONObject): JSONObject = addToJson(jo)

    /** The item as the brand kit endpoints take it, without its id. */
    fun toJson(): JSONObject = JSONObject()
        .put("type", type)
        .put("order", order)
        .apply { if (folderId != 0L) put("folder", folderId) }
        .apply { licenseId?.let { put("license_id", it) } }
        .put("data", fillJson(JSONObject().put("name", name)))

    /**
     * Adds the item to the cached lists of [context] (at the front), for the company [position]
     * where lists are kept per company; with [checkUnique], not when its list isn't loaded or
     * already holds it. Returns the kind of list changed, or null.
     */
    open fun addToContext(context: BrandKitContext, position: Long, checkUnique: Boolean): BrandKitAssetType? =
        addToCache(context, position, checkUnique)

    /** The same as [addToContext], under the name Java subclasses override. */
    open fun addToCache(context: BrandKitContext, companyId: Long, sectionAdd: Boolean): BrandKitAssetType? = null

    /** Puts this item in place of the cached item with its id in the lists of [context]. */
    fun updateInCache(context: BrandKitContext) {
        fun <A : BrandKitAsset> MutableList<A>.replace() {
            val index = indexOfFirst { it.id == id }
            @Suppress("UNCHECKED_CAST")
            if (index >= 0) this[index] = this@BrandKitAsset as A
        }
        fun <A : BrandKitAsset> android.util.LongSparseArray<List<A>>.replace() {
            for (i in 0 until size()) (valueAt(i) as? MutableList<A>)?.replace()
        }
        when (this) {
            is BrandKitColor -> getColors(context)?.replace()
            is BrandKitPalette -> getPalettes(context)?.replace()
            is BrandKitFont -> getFonts(context)?.replace()
            is BrandKitContent -> getContent(context)?.replace()
            is BrandKitImage -> getImages(context).replace()
            is BrandKitLogo -> getLogos(context).replace()
            is BrandKitIcon -> getIcons(context).replace()
            is BrandKitText -> getTexts(context).replace()
            is BrandKitFolder -> getFolders(context).replace()
        }
    }

    public abstract override fun clone(): BrandKitAsset

    override fun equals(other: Any?) = other is BrandKitAsset && other.javaClass == javaClass &&
        (if (id != 0L) other.id == id else other === this)

    override fun hashCode() = if (id != 0L) id.hashCode() else System.identityHashCode(this)

    override fun toString() = "${javaClass.simpleName}($id, $name)"
}
