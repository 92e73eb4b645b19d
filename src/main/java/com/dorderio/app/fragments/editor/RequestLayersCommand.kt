/*
 * Ignores its Boolean argument and posts a cmdRequestLayers event.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.app.model.Event

internal object RequestLayersCommand : (Boolean) -> Unit {
    override fun invoke(it: Boolean) {
        Event("cmdRequestLayers").post(0L)
    }
}
