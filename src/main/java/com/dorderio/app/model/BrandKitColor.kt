package com.dorderio.app.model

import com.dorderio.app.fragments.library.BrandKitAssetType
import com.dorderio.app.fragments.library.BrandKitContext
import org.json.JSONObject

/**
 * A color of the brand kit, alone or in a palette. Its "data" holds `{"name": "…", "value": 16711680, "palette": 12}`,
 * the color as 0xBBGGRR (the web editor's order; [color] gives it as an Android color) and the palette
 * it belongs to, if any (the server lists a palette with its colors). The type
 * "SECTION" marks a palette's heading in the flat color list.
 */
class BrandKitColor : BrandKitAsset {
    /** The color as 0xBBGGRR. */
    var value: Int = 0
    /** The palette the color belongs to, 0 for a loose color. */
    var paletteId: Long = 0L

    constructor(type: String = BrandKitAssetType.COLOR.toString()) : super(0L, type, 0, 0L)

    constructor(joAsset: JSONObject) : super(joAsset) {
        val data = joAsset.optJSONObject("data") ?: joAsset
        value = data.optInt("value", data.optInt("color"))
        paletteId = data.optLong("palette")
    }

    /** The color as an opaque Android color (0xAARRGGBB); it is set as 0xBBGGRR. */
    var color: Int
        get() = 0xFF000000.toInt() or ((value and 0xFF) shl 16) or (value and 0xFF00) or ((value shr 16) and 0xFF)
        set(bgr) { value = bgr }

    /** The color as "#RRGGBB". */
    val hexCode: String get() = String.format("#%06X", color and 0xFFFFFF)

    /** The color as the color pickers pass it on. */
    val itemId: Int get() = color

    fun updateBgr(bgr: Int) {
        value = bgr
    }

    fun applyValue(bgr: Int) {
        value = bgr
    }

    override fun addToJson(jo: JSONObject): JSONObject = jo.put("value", value).apply { if (paletteId > 0L) put("palette", paletteId) }

    override fun addToContext(context: BrandKitContext, position: Long, checkUnique: Boolean): BrandKitAssetType? {
        val list = getColors(context)
        if (checkUnique && (list == null || list.any { it.id == id }))
            return null
        list?.add(0, this)
        return BrandKitAssetType.COLOR
    }

    override fun clone(): BrandKitColor = BrandKitColor(toJson().put("id", id)).also { it.paletteId = paletteId }
}
