package com.dorderio.app.model

import com.dorderio.app.fragments.library.BrandKitAssetType
import com.dorderio.app.fragments.library.BrandKitContext
import org.json.JSONObject

/**
 * A folder of the brand kit, whose "data" holds its name.
 */
class BrandKitFolder : BrandKitAsset {
    /** A new folder with the given name. */
    constructor(name: String?) : super(0L, BrandKitAssetType.FOLDER.toString(), 0, 0L) {
        this.name = name.orEmpty()
    }

    constructor(joAsset: JSONObject) : super(joAsset)

    override fun addToContext(context: BrandKitContext, position: Long, checkUnique: Boolean): BrandKitAssetType? {
        val list = context.folders[folderId]
        if (checkUnique && (list == null || list.any { it.id == id }))
            return null
        context.folders.put(folderId, listOf(this) + list.orEmpty())
        return BrandKitAssetType.FOLDER
    }

    override fun clone(): BrandKitFolder = BrandKitFolder(toJson().put("id", id))
}
