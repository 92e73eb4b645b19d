/*
 * Builds an asset from JSON by its "type", passing true to createAsset; null when parse returns
 * null.
 */
package com.dorderio.app.utilities

import com.dorderio.app.fragments.library.BrandKitAssetType
import org.json.JSONObject

object ObtainLicenseAssetsUnpurchased : (JSONObject) -> Any? {
    override fun invoke(joAsset: JSONObject): Any? =
        BrandKitAssetType.parse(joAsset.getString("type"))?.createAsset(joAsset, true)
}
