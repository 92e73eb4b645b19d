/*
 * Maps a brand-kit asset to the string form of its id.
 */
package com.dorderio.app.utilities

import com.dorderio.app.model.BrandKitAsset

object BrandKitAssetIdFormatter : (BrandKitAsset) -> String {
    override fun invoke(asset: BrandKitAsset): String = asset.id.toString()
}
