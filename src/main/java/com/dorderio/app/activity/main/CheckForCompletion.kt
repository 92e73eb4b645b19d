/*
 * Counts down the layers still being prepared and, when the last one finishes, builds the result
 * list and passes it to the callback. The counter in waiting[0] is shared with the other
 * preparation steps. It drops once per call, so each finished layer must call this exactly once,
 * or the callback fires early or never. Nested levels (recursionLevel > 0) hand the shared list on
 * as it is. The top level copies it, adds background elements and reorders it.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.ElementType
import logging.Logger2

class CheckForCompletion(
    val waiting: Array<Int>,
    val logPrefix: String,
    val recursionLevel: Int,
    val layers: MutableList<EditorElement>,
    val inSelection: Boolean,
    val callback: (MutableList<EditorElement>) -> Unit
) : () -> Unit {
    override fun invoke() = checkForCompletion()

    fun checkForCompletion() {
        // The decrement and its read happen under the same lock, so only one caller can see 0.
        val remaining = synchronized(waiting) {
            --waiting[0]
        }

        Logger2.v("$logPrefix prepareLayers waiting for $remaining elements")

        if (remaining == 0) {
            val newLayers: MutableList<EditorElement>

            if (recursionLevel > 0) {
                newLayers = layers
            } else {
                newLayers = mutableListOf()

                val layers = layers

                var background: EditorElement? = null
                var newBackground: EditorElement? = null

                synchronized(layers) {
                    layers.forEach { layer ->
                        newLayers += layer

                        if (layer.type == ElementType.background) {
                            if (layer.url != null)
                                // A background with a url gets a second background element with
                                // the same id and fill colour but no url, placed right after it in
                                // the copy.
                                newBackground = AddBackgroundLayer(newLayers, layer.id, layer.fillColor)

                            background = layer
                        }
                    }
                }

                // Outside a selection the added background is also appended to the shared list, so
                // the indexOf lookups in the sort below find it. When no background exists, one
                // with id "background" is created.
                if (!inSelection) {
                    if (background == null)
                        layers += AddBackgroundLayer(newLayers, "background", null)
                    else if (newBackground != null)
                        layers += newBackground!!
                }

                if (newLayers.size > 1) {
                    // Editable layers go before the others, both ordered by their position in layers
                    newLayers.sortBy {
                        // Editable keys are negative and non-editable keys are not, so editable
                        // layers sort first. With 4 layers, editable at index 1 gets -3 and
                        // editable at index 3 gets -1, which keeps list order.
                        if (it.isEditable)
                            -(layers.size - layers.indexOf(it))
                        else
                            layers.indexOf(it)
                    }
                }
            }

            // Logging is guarded so that a failure while building the id string cannot stop the
            // callback below.
            try {
                val preparedIds = newLayers.joinToString(transform = ElementIdSelector)
                Logger2.v("$logPrefix prepareLayers returning: $preparedIds")
                Logger2.d("$logPrefix Prepared layers: $preparedIds")
            } catch (e: Throwable) {
                Logger2.log(5, e)
            }

            callback(newLayers)
        }
    }
}
