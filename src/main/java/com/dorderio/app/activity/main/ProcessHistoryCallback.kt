/*
 * Adapts a three-argument callback to ProcessHistoryListener with post set to true, using only the
 * JSON result.
 */
package com.dorderio.app.activity.main

import kotlin.jvm.internal.Lambda
import org.json.JSONArray
import org.json.JSONObject

class ProcessHistoryCallback(private val processHistory: ProcessHistoryListener) : Lambda<Unit>(3), Function3<JSONObject?, JSONArray?, String?, Unit> {
    override fun invoke(p1: JSONObject?, p2: JSONArray?, p3: String?) = processHistory(p1!!, true)
}
