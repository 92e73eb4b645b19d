/*
 * Builds one parent EditorElement from a JSON string and prepares its layers, delivering the list
 * to the callback on the UI thread. Any exception thrown while parsing or preparing here is
 * logged. In that case the callback receives an empty list, so the caller still gets an answer.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.EditorElement
import logging.log
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread
import org.json.JSONObject

class PrepareLayersFromJson(
    val activity: DesignEditorActivity,
    val callback: (List<JSONObject>) -> Unit,
    val json: String
) : (AnkoAsyncContext<DesignEditorActivity>) -> Unit {
    override fun invoke(asyncContext: AnkoAsyncContext<DesignEditorActivity>) {
        try {
            val parent = EditorElement(JSONObject(json), activity.restrictions, asyncContext.weakRef.get(), false)

            // The parent is passed both as the sole element and as the parent, with inSelection
            // set to true.
            DesignEditorActivity.prepareLayers(
                asyncContext,
                mutableListOf(parent),
                true,
                activity.restrictions,
                parent,
                0,
                PrepareLayersFromJsonOnLayers(this, asyncContext)
            )
        } catch (e: Throwable) {
            // 6 is the error priority
            log(6, e)
            // Hand back an empty layer list when the element could not be prepared
            asyncContext.uiThread(PrepareLayersFromJsonEmpty(this, asyncContext))
        }
    }
}
