package com.dorderio.app.fragments.library

/**
 * The server path of this kind of brand kit asset, of the company's kit when [companyAssets] (else
 * the user's library); an asset's own path is this followed by "/" and its id. See [BrandKitAssetType.getEndpoint].
 */
fun BrandKitAssetType.path(companyAssets: Boolean): String = getEndpoint(companyAssets)
