/*
 * Predicate that accepts an action exactly when its actionType appears in removeActionTypes; an
 * empty list accepts nothing.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.ElementAction

internal class ApplicableActionFilter(
    private val removeActionTypes: List<Any?>
) : (ElementAction) -> Boolean {
    override fun invoke(action: ElementAction) =
        action.actionType in removeActionTypes
}
