/*
 * Predicate that is true when an action's type is Bold, Italic or Underline, and false for every
 * other type.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.ElementActionType
import com.dorderio.app.model.ElementAction

object TextStyleFilter : Function1<ElementAction, Boolean> {
    override fun invoke(action: ElementAction): Boolean {
        return action.type == ElementActionType.Bold || action.type == ElementActionType.Italic || action.type == ElementActionType.Underline
    }
}
