package com.dorderio.app.fragments.library

import api.ApiResponse
import com.dorderio.app.model.BrandKitAsset
import org.json.JSONObject

/**
 * Takes the server's answer to adding [thisAddNew] (of the kind [type]) to the kit of
 * [fragment]: the item the server stored goes to [onStored]; without one, the user hears that
 * the kit could not be reached.
 */
class AddNewAndUpdateOrAdd2(
    val fragment: BrandKitElements<*>,
    val type: BrandKitAssetType,
    val thisAddNew: BrandKitAsset,
    private val onStored: (BrandKitAsset) -> Unit
) : (ApiResponse<JSONObject>) -> Unit {

    override fun invoke(response: ApiResponse<JSONObject>) {
        fragment.hideProgress()

        val json = response.data?.takeIf { it.has("id") }
        val stored = json?.let {
            try {
                fragment.parseElement(it)
            } catch (t: Throwable) {
                BrandKitContext.reportParseError(it, t)
                null
            }
        }

        if (stored == null) {
            fragment.showAccessError(true)
            return
        }

        // The server may leave out what it was not asked to change
        if (stored.folderId == 0L)
            stored.folderId = thisAddNew.folderId

        onStored(stored)
    }
}
