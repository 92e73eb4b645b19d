/*
 * Handles the server reply to adding a brand kit content item. On a valid reply it builds the
 * item, may record its content key in preferences, loads its asset, and then prepends the item to
 * the cached content list. A null reply or a failed asset load ends with hidden progress and an
 * access error.
 */
package com.dorderio.app.fragments.library

import api.ApiResponse
import com.dorderio.app.model.BrandKitContent
import com.dorderio.app.model.getContent
import com.dorderio.app.utilities.getPrefs
import org.json.JSONArray
import org.json.JSONObject
import common.get
import common.set
import extensions.lifecycleActivity

class BrandKitElementsWithPlaceholdersAdd1(private val fragment: BrandKitElementsWithPlaceholders<*>,
    private val thisAdd: BrandKitContent,
    private val andDo: (() -> Unit)?
) : (Any?) -> Unit {
    override fun invoke(result: Any?) {
        val json = (result as ApiResponse<*>).result

        if (json == null) {
            fragment.hideProgress()
            fragment.showAccessError(true)
            return
        }

        val item = BrandKitContent(json as JSONObject)

        // The reply may omit the asset, so the one sent in the request is kept instead.
        if (item.asset == null)
            item.asset = thisAdd.asset

        // An object holding the new content key is appended to the JSON array stored under this
        // key. Nothing is written if the key is absent.
        if (getPrefs().contains("prefsKeyDetails")) {
            getPrefs()["prefsKeyDetails"] = JSONArray(getPrefs()["prefsKeyDetails"]).put(JSONObject().put("type", item.contentKey)).toString()
        }

        item.loadAsset(fragment.lifecycleActivity, fragment.brandKitContext) {
            if (it != null) {
                fragment.brandKitContext.getContent()?.add(0, item)

                fragment.onContentUpdated(thisAdd)

                // andDo returns Unit, so this test is true only when andDo is null. In that case
                // progress is hidden here; otherwise it is left to andDo.
                if (andDo?.invoke() == null)
                    fragment.hideProgress()
            } else {
                fragment.hideProgress()
                fragment.showAccessError(true)
            }
        }
    }
}
