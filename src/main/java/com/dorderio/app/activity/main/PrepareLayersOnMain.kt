/*
 * On the UI thread, passes the prepared layers to the callback held by PrepareLayersAsync.
 */
package com.dorderio.app.activity.main

import org.json.JSONObject

class PrepareLayersOnMain(val outer: PrepareLayersOnLayers, val layers: List<JSONObject>) : (DesignEditorActivity) -> Unit {
    override fun invoke(activity: DesignEditorActivity) {
        outer.outer.callback(layers)
    }
}
