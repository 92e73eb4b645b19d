/*
 * Applies a history result with post set to true, then posts a cmdRequestLayers event with 300L.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.Event
import kotlin.jvm.internal.Lambda
import org.json.JSONArray
import org.json.JSONObject

class ProcessHistoryAndRequestLayers(private val processHistory: ProcessHistoryListener) : Lambda<Unit>(3), Function3<JSONObject?, JSONArray?, String?, Unit> {
    override fun invoke(p1: JSONObject?, p2: JSONArray?, p3: String?) {
        // The result must be non-null; the !! throws otherwise.
        processHistory(p1!!, true)
        Event("cmdRequestLayers").post(300L)
    }
}
