/*
 * Hands any failure from adding library text to the activity's error reporting.
 */
package com.dorderio.app.activity.main

class AddLibraryTextErrorCallback(private val parent: AddLibraryTextToCanvasAction) : (Throwable) -> Unit {
    override fun invoke(e: Throwable) {
        parent.activity.reportError(e)
    }
}
