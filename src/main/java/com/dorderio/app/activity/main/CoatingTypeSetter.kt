/*
 * Writes a fixed coating option onto whichever print order it is invoked with.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.PrintOrder

class CoatingTypeSetter(private val option: String) : (PrintOrder) -> Unit {
    override fun invoke(order: PrintOrder) {
        order.coatingType = option
    }
}
