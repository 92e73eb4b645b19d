/*
 * Predicate matching element actions of type Unlock, returning false for every other type.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.ElementActionType
import com.dorderio.app.model.ElementAction

object UnlockFilter : Function1<ElementAction, Boolean> {
    override fun invoke(action: ElementAction) = action.type == ElementActionType.Unlock
}
