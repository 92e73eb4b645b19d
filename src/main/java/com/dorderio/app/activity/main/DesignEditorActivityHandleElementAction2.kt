/*
 * Runs the wrapped element deletion silently, so no web view delete command is sent.
 */
package com.dorderio.app.activity.main

class DesignEditorActivityHandleElementAction2(
    val delete: DesignEditorActivityHandleElementAction1
) : () -> Unit {

    override fun invoke() {
        delete.invoke(true)
    }
}
