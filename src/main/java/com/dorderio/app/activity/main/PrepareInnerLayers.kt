/*
 * Continues a layer's preparation once its details are loaded. Sub-elements are prepared
 * recursively one level deeper and spliced in. Sticker texts are spliced in directly, and a layer
 * with neither adds nothing. Each branch ends with one decrement of the shared completion counter,
 * made only after any inner layers are in place.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.EditorElement
import org.jetbrains.anko.AnkoAsyncContext as AsyncContext
import logging.Logger2
import org.json.JSONObject

class PrepareInnerLayers(
    val id: String,
    val prepareLayersContext: AsyncContext<DesignEditorActivity>,
    val logPrefix: String,
    val layers: MutableList<EditorElement>,
    val inSelection: Boolean,
    val restrictions: JSONObject,
    val recursionLevel: Int,
    val addInnerLayers: AddInnerLayers,
    val checkForCompletion: CheckForCompletion
) : (AsyncContext<DesignEditorActivity>, EditorElement) -> Unit {
    override fun invoke(context: AsyncContext<DesignEditorActivity>, layer: EditorElement) {
        Logger2.v("$logPrefix prepareLayers layer $id preparing inner layers")
        if (layer.subElements != null) {
            // The outer layer counts as done only inside the nested callback, so the parent level
            // waits until the whole subtree is ready.
            DesignEditorActivity.prepareLayers(
                context, layer.subElements!!, inSelection, restrictions, layer, recursionLevel + 1
            ) {
                addInnerLayers(layer, it)

                checkForCompletion.checkForCompletion()
            }
        } else if (layer.stickerTexts != null) {
            addInnerLayers(layer, layer.stickerTexts!!)

            checkForCompletion.checkForCompletion()
        } else {
            // Same as checkForCompletion.checkForCompletion(), reached through the invoke
            // operator.
            checkForCompletion()
        }
    }
}
