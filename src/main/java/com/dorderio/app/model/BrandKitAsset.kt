package com.dorderio.app.model

import android.content.Context
import com.dorderio.app.fragments.library.BrandKitAssetType
import com.dorderio.app.fragments.library.BrandKitContext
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

    /** The id as the palette and color endpoints take it. */
    val eId: Long get() = id

    val typeName: String get() = type

    /** For images, 1 when the image is a design element (sticker) rather than a photo. */
    open val imageType: Int? get() = null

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

    /** Java subclasses add their fields here (see [addToJson]). */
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

    public abstract override fun clone(): BrandKitAsset

    override fun equals(other: Any?) = other is BrandKitAsset && other.javaClass == javaClass &&
        (if (id != 0L) other.id == id else other === this)

    override fun hashCode() = if (id != 0L) id.hashCode() else System.identityHashCode(this)

    override fun toString() = "${javaClass.simpleName}($id, $name)"
}
