/*
 * Handles the server reply to updating a content item. On success it copies the new asset and its
 * asset fields from the clone into the original item and notifies the fragment. A null result ends
 * with hidden progress and an access error.
 */
package com.dorderio.app.fragments.library

import api.ApiResponse
import com.dorderio.app.model.BrandKitAsset
import com.dorderio.app.model.BrandKitContent

class BrandKitElementsWithPlaceholdersUpdate1(private val fragment: BrandKitElementsWithPlaceholders<*>,
    private val thisUpdate: BrandKitContent,
    private val asset: BrandKitAsset,
    private val clone: BrandKitContent,
    private val andDo: (() -> Unit)?
) : (Any?) -> Unit {
    override fun invoke(result: Any?) {
        if ((result as ApiResponse<*>).result == null) {
            fragment.hideProgress()
            fragment.showAccessError(true)
            return
        }

        // The original object is changed in place, so any holder of thisUpdate sees the new asset.
        thisUpdate.asset = asset
        thisUpdate.assetId = clone.assetId
        thisUpdate.assetData = clone.assetData

        fragment.onContentUpdated(thisUpdate)

        // Progress is hidden here only when andDo is null.
        if (andDo?.invoke() == null)
            fragment.hideProgress()
    }
}
