/*
 * Writes a fixed side type option onto whichever print order it is invoked with.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.PrintOrder

class SideTypeSetter(private val option: String) : (PrintOrder) -> Unit {
    override fun invoke(order: PrintOrder) {
        order.sideType = option
    }
}
