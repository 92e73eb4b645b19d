/*
 * Prepares layers for the given elements inside the Anko async context it is handed, with a null
 * parent and 0 as the start value. It routes the result through PrepareLayersOnLayers so that the
 * callback receives the list on the UI thread.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.EditorElement
import org.jetbrains.anko.AnkoAsyncContext
import org.json.JSONObject

class PrepareLayersAsync(val activity: DesignEditorActivity, val elements: List<EditorElement>, val inSelection: Boolean, val callback: (List<JSONObject>) -> Unit) : (AnkoAsyncContext<DesignEditorActivity>) -> Unit {
    override fun invoke(asyncContext: AnkoAsyncContext<DesignEditorActivity>) {
        DesignEditorActivity.prepareLayers(asyncContext, elements, inSelection, activity.restrictions, null, 0, PrepareLayersOnLayers(this, asyncContext))
    }
}
