/*
 * Predicate that keeps only element actions whose type is Alignment, usable wherever a filter is
 * expected.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.ElementActionType
import com.dorderio.app.model.ElementAction

object AlignmentFilter : Function1<ElementAction, Boolean> {
    override fun invoke(action: ElementAction): Boolean {
        return action.type == ElementActionType.Alignment
    }
}
