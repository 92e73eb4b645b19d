package com.dorderio.app.model

import com.dorderio.app.fragments.library.BrandKitAssetType
import com.dorderio.app.fragments.library.BrandKitContext
import org.json.JSONObject

/**
 * A placeholder of the brand kit: which asset fills a key of the templates (for example the
 * "logo" or "primary_color" of the company). Its "data" holds
 * `{"key": "logo", "asset_id": 12, "asset": {…the asset's own JSON…}}`.
 */
class BrandKitContent : BrandKitAsset {
    /** The placeholder key it fills. */
    var contentKey: String = ""
    /** The id of the asset that fills it. */
    var assetId: Long = 0L
    /** The asset's JSON, as the server last sent it. */
    var assetData: JSONObject? = null
    /** The asset, once read. */
    var asset: BrandKitAsset? = null

    constructor(type: String = BrandKitAssetType.CONTENT.toString()) : super(0L, type, 0, 0L)

    constructor(joAsset: JSONObject) : super(joAsset) {
        joAsset.optJSONObject("data")?.let { data ->
            contentKey = data.optString("key")
            assetId = data.optLong("asset_id")
            assetData = data.optJSONObject("asset")
        }
    }

    val key: String get() = contentKey

    override fun addToJson(jo: JSONObject): JSONObject = jo.put("key", contentKey).put("asset_id", assetId)

    override fun addToContext(context: BrandKitContext, position: Long, checkUnique: Boolean): BrandKitAssetType? {
        val list = context.content
        if (checkUnique && list.any { it.id == id || it.contentKey == contentKey })
            return null
        if (context.isCompany) Cache.companyContents = listOf(this) + list else Cache.userContents = listOf(this) + list
        return BrandKitAssetType.CONTENT
    }

    override fun clone(): BrandKitContent = BrandKitContent(toJson().put("id", id)).also { it.asset = asset }
}
