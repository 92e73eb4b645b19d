/*
 * Writes a fixed paper type option onto whichever print order it is invoked with.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.PrintOrder

class PaperTypeSetter(private val option: String) : (PrintOrder) -> Unit {
    override fun invoke(order: PrintOrder) {
        order.paperType = option
    }
}
