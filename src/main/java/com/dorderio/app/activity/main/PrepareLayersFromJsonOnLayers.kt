/*
 * Receives the prepared layers from prepareLayers and moves delivery to the UI thread, where
 * PrepareLayersFromJsonOnMain passes them to the caller.
 */
package com.dorderio.app.activity.main

import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread
import org.json.JSONObject

class PrepareLayersFromJsonOnLayers(val outer: PrepareLayersFromJson, val asyncContext: AnkoAsyncContext<DesignEditorActivity>) : (List<JSONObject>) -> Unit {
    override fun invoke(layers: List<JSONObject>) {
        asyncContext.uiThread(PrepareLayersFromJsonOnMain(this, layers))
    }
}
