/*
 * Predicate that selects element actions of type RemoveBackground and rejects every other type.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.ElementAction
import com.dorderio.app.model.ElementActionType

object RemoveBackgroundFilter : Function1<ElementAction, Boolean> {
    override fun invoke(action: ElementAction) = action.type == ElementActionType.RemoveBackground
}
