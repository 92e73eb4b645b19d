/*
 * Converts a brand-kit asset to its licenseable form and attaches the original asset to the
 * result.
 */
package com.dorderio.app.fragments.create

import com.dorderio.app.model.BrandKitAsset

internal object LicensedAssetToModel : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? {
        val licensedAsset = p1 as BrandKitAsset
        val stockAsset = licensedAsset.toLicenseable()
        stockAsset.asset = licensedAsset
        return stockAsset
    }
}
