/*
 * Writes a fixed paper size option onto whichever print order it is invoked with.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.PrintOrder

class PaperSizeSetter(private val option: String) : (PrintOrder) -> Unit {
    override fun invoke(order: PrintOrder) {
        order.paperSize = option
    }
}
