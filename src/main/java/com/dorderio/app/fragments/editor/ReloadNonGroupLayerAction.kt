/*
 * Like ReloadLayerAction, it always stores the element's index (-1 if absent) as
 * skipRetargetTransitions, but it posts "cmdReloadLayer" only when the layer type is ALL and
 * IsGroup rejects the element.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.Event
import com.dorderio.app.model.LayerType

class ReloadNonGroupLayerAction(private val parent: ReloadEachParentGroupCallback) : (EditorElement) -> Unit {
    override fun invoke(it: EditorElement) {
        parent.layers.skipRetargetTransitions = parent.layers.items.indexOf(it)

        if (parent.layers.layerType == LayerType.ALL && !IsGroup(it))
            Event("cmdReloadLayer", it.id, booleanObject = true).post3(0)
    }
}
