/*
 * A stateless singleton that forwards the shapes array as a cmdProcessShapes event with 0L. It
 * ignores the result and the string, and does nothing when the array is null.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.Event
import kotlin.jvm.internal.Lambda
import org.json.JSONArray
import org.json.JSONObject

object ProcessShapesListener : Lambda<Unit>(3), Function3<JSONObject?, JSONArray?, String?, Unit> {
    override fun invoke(result: JSONObject?, p1: JSONArray?, p2: String?) {
        p1?.let { Event("cmdProcessShapes", it).post(0L) }
    }
}
