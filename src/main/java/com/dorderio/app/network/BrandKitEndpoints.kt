package com.dorderio.app.network

import com.dorderio.app.fragments.library.BrandKitAssetType
import com.dorderio.app.utilities.useCompanyAssets

/**
 * The API path of this kind of brand kit asset, of the company's own assets when the active
 * company uses them ([useCompanyAssets]), else of its library; see [BrandKitAssetType.getEndpoint].
 */
fun BrandKitAssetType.getEndpoint(): String = getEndpoint(useCompanyAssets())
