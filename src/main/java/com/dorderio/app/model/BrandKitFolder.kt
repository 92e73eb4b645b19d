package com.dorderio.app.model

import com.dorderio.app.fragments.library.BrandKitAssetType
import com.dorderio.app.fragments.library.BrandKitContext
import org.json.JSONObject

/**
 * A folder of the brand kit, whose "data" holds its name and the kind of item it holds:
 * `{"name": "…", "content_type": "logo"}`.
 */
class BrandKitFolder : BrandKitAsset {
    /** A new folder with the given name. */
    constructor(name: String?) : super(0L, BrandKitAssetType.FOLDER.toString(), 0, 0L) {
        this.name = name.orEmpty()
    }

    constructor(joAsset: JSONObject) : super(joAsset) {
        joAsset.optJSONObject("data")?.optString("content_type")?.takeIf { it.isNotEmpty() }?.let { typeName = it }
    }

    /** The kind of item the folder holds ("image", "logo" …). */
    override var typeName: String = ""

    override fun addToJson(jo: JSONObject): JSONObject = jo.apply { if (typeName.isNotEmpty()) put("content_type", typeName) }

    override fun addToContext(context: BrandKitContext, position: Long, checkUnique: Boolean): BrandKitAssetType? {
        val folders = getFolders(context)
        val list = folders[folderId]
        if (checkUnique && (list == null || list.any { it.id == id }))
            return null
        folders.put(folderId, ArrayList<BrandKitFolder>().apply { add(this@BrandKitFolder); addAll(list.orEmpty()) })
        return BrandKitAssetType.FOLDER
    }

    override fun clone(): BrandKitFolder = BrandKitFolder(toJson().put("id", id))
}
