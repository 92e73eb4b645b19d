/*
 * Opens the order-print screen with the project serialized to JSON and the pending print pages. It
 * then clears printPages, so a repeat call does nothing until it is set again; a null project or
 * null printPages also does nothing.
 */
package com.dorderio.app.activity.main

import com.dorderio.core.util.serialized as toJsonString
import intents.ActivityStarter

internal class DoWithCleanProjectOpenOrderPrint(private val activity: DesignEditorActivity) : () -> Unit {
    override fun invoke() {
        activity.project?.let { p ->
            activity.printPages?.let {
                ActivityStarter.startActivity(activity, OrderPrintActivity::class.java, arrayOf("argProject" to p.toJsonString(), "argPrintPages" to it))
                activity.printPages = null
            }
        }
    }
}
