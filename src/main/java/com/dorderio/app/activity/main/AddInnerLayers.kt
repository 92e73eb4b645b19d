/*
 * Splices a layer's inner layers into the shared layer list in front of that layer, under the lock
 * on the shared waiting array.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.EditorElement
import logging.Logger2

class AddInnerLayers(
    val waiting: Array<Int>,
    val layers: MutableList<EditorElement>,
    val logPrefix: String
) : (EditorElement, List<EditorElement>) -> Unit {
    override fun invoke(layer: EditorElement, innerLayers: List<EditorElement>) {
        synchronized(waiting) {
            layers
                .indexOf(layer)
                .also { index ->
                    Logger2.v("$logPrefix prepareLayers adding ${innerLayers.size} inner layers at position $index")

                    // Inserting at the parent's index puts the inner layers before it: [a, b, c]
                    // with parent b and inner [x, y] becomes [a, x, y, b, c].
                    layers.addAll(index, innerLayers)
                }
        }
    }
}
