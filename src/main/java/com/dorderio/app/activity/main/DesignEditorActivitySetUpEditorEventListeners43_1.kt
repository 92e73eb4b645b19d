package com.dorderio.app.activity.main

import com.dorderio.core.util.optStringNullWithDefaults
import resources.appRsString
import resources.getResourceId
import org.json.JSONObject

/**
 * Maps one category object to its label. It returns null only when no "shapes_<key>" string exists
 * and "name" is missing too.
 */
object DesignEditorActivitySetUpEditorEventListeners43_1 : ((JSONObject) -> String?) {
    // Localized "shapes_<key>" string if there is one, else the category's own name
    override fun invoke(joCategory: JSONObject): String? =
        joCategory.optStringNullWithDefaults("key")?.let { key ->
            getResourceId("shapes_$key", "string").takeIf { it != 0 }?.let { appRsString(it) }
        } ?: joCategory.optStringNullWithDefaults("name")
}
