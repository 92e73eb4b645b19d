/*
 * Runs on the UI thread and hands the prepared layers to the callback held by
 * PrepareLayersFromJson.
 */
package com.dorderio.app.activity.main

import org.json.JSONObject

class PrepareLayersFromJsonOnMain(val outer: PrepareLayersFromJsonOnLayers, val layers: List<JSONObject>) : (DesignEditorActivity) -> Unit {
    override fun invoke(activity: DesignEditorActivity) {
        outer.outer.callback(layers)
    }
}
