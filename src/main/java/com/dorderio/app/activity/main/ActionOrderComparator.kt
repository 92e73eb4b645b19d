/*
 * Orders element actions by the declaration position of their type's enum constant.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.ElementAction

class ActionOrderComparator : Comparator<ElementAction> {
    override fun compare(o1: ElementAction, o2: ElementAction) = o1.type.ordinal.compareTo(o2.type.ordinal)
}
