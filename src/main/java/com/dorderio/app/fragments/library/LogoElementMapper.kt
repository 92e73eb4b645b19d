/*
 * Maps one JSON element to a logo when its "type" equals the logo asset type name, ignoring case,
 * and returns null for any other type.
 */
package com.dorderio.app.fragments.library

import com.dorderio.app.model.BrandKitLogo

import org.json.JSONObject

// Keeps only the elements of type logo
object LogoElementMapper : (JSONObject) -> BrandKitLogo? {
    override fun invoke(joElement: JSONObject): BrandKitLogo? =
        joElement.let {
            if (it.optString("type").equals(BrandKitAssetType.LOGO.name, true))
                BrandKitLogo(it)
            else
                null
        }
}
