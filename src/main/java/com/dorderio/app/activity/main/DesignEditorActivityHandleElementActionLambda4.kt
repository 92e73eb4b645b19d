/*
 * Each time it is invoked, asks the activity to reload the layer that matches the captured
 * element's id.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.ElementAction

class DesignEditorActivityHandleElementActionLambda4(
    val element: EditorElement,
    val activity: DesignEditorActivity,
    val elements: List<*>,
    val item: ElementAction,
    val reloadCell: () -> Unit
) : () -> Unit {

    override fun invoke() {
        activity.reloadLayer(element.id)
    }
}
