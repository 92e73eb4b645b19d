/*
 * Posts a cmdTextSizeChanged event with no delay, carrying the old size and the font-modified
 * flag. One stateless shared instance serves all callers.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.Event

class DesignEditorActivityHandleElementAction30 : (Int, Boolean) -> Unit {

    override fun invoke(oldValue: Int, fontIsModified: Boolean) {
        Event("cmdTextSizeChanged", null, oldValue, null, null, null, null, null, null, fontIsModified).post(0L)
    }

    companion object {
        @JvmField
        val INSTANCE = DesignEditorActivityHandleElementAction30()
    }
}
