/*
 * Receives the prepared layers and posts them to the UI thread, where PrepareLayersOnMain hands
 * them to the callback of PrepareLayersAsync.
 */
package com.dorderio.app.activity.main

import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread
import org.json.JSONObject

class PrepareLayersOnLayers(val outer: PrepareLayersAsync, val asyncContext: AnkoAsyncContext<DesignEditorActivity>) : (List<JSONObject>) -> Unit {
    override fun invoke(layers: List<JSONObject>) {
        asyncContext.uiThread(PrepareLayersOnMain(this, layers))
    }
}
