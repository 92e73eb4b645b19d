/*
 * Stores each image's isAcceptable flag under its id; a missing key makes getString or getBoolean
 * throw.
 */
package com.dorderio.app.activity.main

import org.json.JSONObject

class DesignEditorActivitySetUpEditorEventListeners46_1(
    val acceptableSvgIds: MutableMap<String, Boolean>
) : ((JSONObject) -> Unit) {
    override fun invoke(it: JSONObject) {
        acceptableSvgIds[it.getString("id")] = it.getBoolean("isAcceptable")
    }
}
