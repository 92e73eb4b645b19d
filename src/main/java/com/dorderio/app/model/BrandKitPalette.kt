/*
 * Models a brand-kit color palette. The constructor reads its name, server palette id and colors
 * from the item's "data" object, while addToJson and toJsonWithId write them back so clone can
 * rebuild a copy. addToContext puts the palette at the front of the context's palette list.
 */
package com.dorderio.app.model

import com.dorderio.app.fragments.library.BrandKitAssetType
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.utilities.mapJsonObjectsTo
import org.json.JSONArray
import org.json.JSONObject
import com.dorderio.app.model.BrandKitAsset
import com.dorderio.app.model.BrandKitColor

class BrandKitPalette : BrandKitAsset {
    var paletteId = 0L
    var colors = mutableListOf<BrandKitColor>()

    /** The palette's place among the kit's palettes (the same as [order]). */
    var index: Int
        get() = order
        set(value) { order = value }

    /** Asks the server to make it the kit's default palette ("default" in its data). */
    var isDefault: Boolean = false

    constructor(type: String = BrandKitAssetType.PALETTE.toString()) : super(0L, type, 0, 0L)

    constructor(joItem: JSONObject) : super(joItem) {
        val joData = joItem.getJSONObject("data")

        name = joData.optString("name")
        paletteId = joData.optLong("id")

        joData.optJSONArray("colors").mapJsonObjectsTo(colors) { color ->
            BrandKitColor(color).apply {
                // paletteId is read before the colors, so every parsed color gets this palette's
                // id.
                this.paletteId = this@BrandKitPalette.paletteId
            }
        }
    }

    override fun addToJson(jo: JSONObject): JSONObject {
        val array = JSONArray()
        for (color in colors)
            array.put(color.toJson())
        // The "default" key is written only when isDefault is true.
        return jo.put("colors", array).apply { if (isDefault) put("default", true) }
    }

    override fun addToContext(context: BrandKitContext, position: Long, checkUnique: Boolean): BrandKitAssetType? {
        val list = getPalettes(context)

        // With checkUnique, a missing list or a duplicate id returns null and adds nothing.
        if (checkUnique) {
            if (list == null)
                return null

            if (list.any { it.id == id })
                return null
        }

        list?.add(0, this)

        return BrandKitAssetType.PALETTE
    }


    override fun clone(): BrandKitPalette = BrandKitPalette(toJsonWithId())

    /**
     * paletteId goes into data's "id", where the JSON constructor reads it back, so a clone keeps
     * it; getJSONObject throws if toJson produced no data object.
     */
    fun toJsonWithId() = toJson().apply {
        put("id", id)
        getJSONObject("data").put("id", paletteId)
    }
}
