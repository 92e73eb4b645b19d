/*
 * Parses a JSON asset by resolving its "type" string to a BrandKitAssetType and letting that type
 * build the asset with true passed in. An unknown type yields null, and getString throws if "type"
 * is absent.
 */
package com.dorderio.app.utilities

import com.dorderio.app.model.BrandKitAsset
import com.dorderio.app.fragments.library.BrandKitAssetType
import org.json.JSONObject

object LicenseAssetParser : (JSONObject) -> BrandKitAsset? {
    override fun invoke(joAsset: JSONObject): BrandKitAsset? =
        BrandKitAssetType.parse(joAsset.getString("type"))?.createAsset(joAsset, true)
}
