/*
 * Maps one JSON entry to an asset of the elements' assetType, matching the "type" field
 * case-insensitively. Folder entries are added to containedFolders instead, and are dropped when
 * it is null. Folders, unknown types and failed parses all return null.
 */
package com.dorderio.app.fragments.library

import com.dorderio.app.model.BrandKitAsset
import com.dorderio.app.model.BrandKitFolder
import org.json.JSONObject

private class FetchItemsLambda(val containedFolders: MutableList<BrandKitFolder>?, val elements: BrandKitElements<*>) : (JSONObject) -> BrandKitAsset? {
    override fun invoke(jo: JSONObject): BrandKitAsset? {
        val type = jo.optString("type")

        return when {
            type.equals(elements.assetType.name, true) -> {
                try {
                    val item = elements.parseItem(jo)
                    item
                } catch (t: Throwable) {
                    // Parse failures are reported and become null, so one bad entry does not throw
                    // out of the mapping.
                    BrandKitContext.reportParseError(jo, t)
                    null
                }
            }
            type.equals(BrandKitAssetType.FOLDER.name, true) -> {
                containedFolders?.add(BrandKitFolder(jo))
                null
            }
            else -> null
        }
    }
}
