/*
 * Off the main thread, parses the design JSON into a full element and puts it into the shared list
 * in place of the placeholder. It then moves on to inner-layer preparation. Any failure is logged
 * and counted as one finished layer.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.ElementActionType
import org.jetbrains.anko.AnkoAsyncContext as AsyncContext
import com.dorderio.app.utilities.ref
import logging.Logger2
import org.json.JSONObject

class PrepareLayerDetailsJsonElement(
    val details: PrepareLayerDetails,
    val json: String
) : (AsyncContext<DesignEditorActivity>) -> Unit {
    override fun invoke(context: AsyncContext<DesignEditorActivity>) {
        runCatching {
            val element = EditorElement(
                JSONObject(json),
                details.restrictions,
                context.ref.get(),
                false
            )
            // The placeholder's parent id is kept, and it decides whether the group-level actions
            // below are removed.
            element.parentId = details.element.parentId
            if (element.parentId != null) {
                // For a child element these actions are inapplicable
                element.applicableActions.removeAll {
                    it.type == ElementActionType.LayerOrderAll ||
                            it.type == ElementActionType.Group ||
                            it.type == ElementActionType.Crop
                }
            }

            // Replacing at the placeholder's index keeps the layer order that the later sort
            // relies on.
            details.layers[details.layers.indexOf(details.element)] = element

            Logger2.v("${details.logPrefix} prepareLayers layer ${details.id} now has details")

            // On success the counter decrement happens inside this call, not here.
            details.prepareInnerLayers(context, element)
        }.onFailure {
            // The second onFailure counts the failed layer as finished, so the waiting preparation
            // can still complete.
            Logger2.log(6, it)
        }.onFailure { details.checkForCompletion.checkForCompletion() }
    }
}
