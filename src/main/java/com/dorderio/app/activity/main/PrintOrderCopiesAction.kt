/*
 * Function object that sets one fixed copy count on each PrintOrder it receives.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.PrintOrder

private class PrintOrderCopiesAction(private val copies: Int) : (PrintOrder) -> Unit {
    override fun invoke(printOrder: PrintOrder) = printOrder.setCopies(copies)
}
