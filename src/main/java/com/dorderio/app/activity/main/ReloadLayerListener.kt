/*
 * Reloads the layer named by the object's id, but only while the activity has a picker fragment. A
 * null object or a missing id does nothing.
 */
package com.dorderio.app.activity.main

import com.dorderio.core.util.optStringNull as optStringNullWithDefaults
import org.json.JSONArray
import org.json.JSONObject

class ReloadLayerListener(private val activity: DesignEditorActivity) : ((JSONObject?, JSONArray?, String?) -> Unit) {
    override fun invoke(jo: JSONObject?, ja: JSONArray?, ret: String?) = with(activity) {
        if (getPickerFragment() != null)
            jo?.optStringNullWithDefaults("id")?.let(::reloadLayer)
    }
}
