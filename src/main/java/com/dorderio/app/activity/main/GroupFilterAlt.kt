/*
 * Predicate matching only actions of type Group, the same test GroupFilter applies.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.ElementActionType
import com.dorderio.app.model.ElementAction

object GroupFilterAlt : Function1<ElementAction, Boolean> {
    override fun invoke(action: ElementAction) = action.type == ElementActionType.Group
}
