/*
 * Sorts element actions ascending by their type's enum ordinal, so actions sharing a type compare
 * as equal.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.ElementAction

class ActionOrderComparatorAlt : Comparator<ElementAction> {
    override fun compare(o1: ElementAction, o2: ElementAction) = o1.type.ordinal.compareTo(o2.type.ordinal)
}
