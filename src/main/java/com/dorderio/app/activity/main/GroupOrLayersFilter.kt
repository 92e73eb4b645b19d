/*
 * Predicate accepting an element action when its type is Group or Layers, and rejecting every
 * other type.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.ElementActionType
import com.dorderio.app.model.ElementAction

object GroupOrLayersFilter : Function1<ElementAction, Boolean> {
    override fun invoke(action: ElementAction): Boolean {
        return action.type == ElementActionType.Group || action.type == ElementActionType.Layers
    }
}
