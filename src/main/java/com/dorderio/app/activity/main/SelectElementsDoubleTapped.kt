/*
 * Forwards a selected-elements array as a double-tap selection and ignores a null array.
 */
package com.dorderio.app.activity.main

import kotlin.jvm.internal.Lambda
import org.json.JSONArray
import org.json.JSONObject

class SelectElementsDoubleTapped(private val selectedElements: SelectedElementsListener) : Lambda<Unit>(3), Function3<JSONObject?, JSONArray?, String?, Unit> {
    override fun invoke(p1: JSONObject?, p2: JSONArray?, p3: String?) {
        p2?.let { selectedElements(true, p2) }
    }
}
