/*
 * Resolves one shape category object to a label. For key "arrows" the string resource
 * shapes_arrows is looked up; a missing key, or a resource id of 0, falls back to the name field,
 * which may also be null.
 */
package com.dorderio.app.activity.main

import com.dorderio.core.util.optStringNull as optStringNullWithDefaults
import resources.getString as appRsString
import resources.resourceId as getResourceId
import org.json.JSONObject

object DesignEditorActivitySetUpEditorEventListeners43_1 : ((JSONObject) -> String?) {
    // Localized "shapes_<key>" string if there is one, else the category's own name
    override fun invoke(joCategory: JSONObject): String? =
        joCategory.optStringNullWithDefaults("key")?.let { key ->
            getResourceId("shapes_$key", "string").takeIf { it != 0 }?.let { appRsString(it) }
        } ?: joCategory.optStringNullWithDefaults("name")
}
