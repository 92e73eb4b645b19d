/*
 * Callback for an editor element: it stores the element's index in the parent's layer list (-1 if
 * absent) as skipRetargetTransitions, then posts "cmdReloadLayer" for its id.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.Event

class ReloadLayerAction(private val parent: ReloadEachParentGroupCallback) : (EditorElement) -> Unit {
    override fun invoke(it: EditorElement) {
        parent.layers.skipRetargetTransitions = parent.layers.items.indexOf(it)

        Event("cmdReloadLayer", it.id, booleanObject = true).post3(0)
    }
}
