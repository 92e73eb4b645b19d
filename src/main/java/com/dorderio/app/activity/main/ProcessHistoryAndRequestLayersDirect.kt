/*
 * Applies a history result with post set to false, then posts a cmdRequestLayers event with 300L.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.Event
import kotlin.jvm.internal.Lambda
import org.json.JSONArray
import org.json.JSONObject

class ProcessHistoryAndRequestLayersDirect(private val processHistory: ProcessHistoryListener) : Lambda<Unit>(3), Function3<JSONObject?, JSONArray?, String?, Unit> {
    override fun invoke(p1: JSONObject?, p2: JSONArray?, p3: String?) {
        // With post false, ProcessHistoryListener skips the version check and may save the
        // project.
        processHistory(p1!!, false)
        Event("cmdRequestLayers").post(300L)
    }
}
