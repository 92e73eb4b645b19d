/*
 * Writes a fixed copy count onto the given print order, and a null count clears it.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.PrintOrder

class CopiesSetter(private val copies: Int?) : (PrintOrder) -> Unit {
    override fun invoke(order: PrintOrder) {
        order.copies = copies
    }
}
