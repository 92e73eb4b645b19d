/*
 * Turns an editor reply listing shape categories into display labels and posts them as a
 * cmdGotShapeCategories event.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.Event
import com.dorderio.app.utilities.mapJsonObjectsTo
import org.json.JSONArray
import org.json.JSONObject

object DesignEditorActivitySetUpEditorEventListeners43 : ((JSONObject?, JSONArray?, String?) -> Unit) {
    override fun invoke(json: JSONObject?, args: JSONArray?, callback: String?) {
        // A null args array posts nothing; otherwise each JSON object is mapped to a label by the
        // 43_1 resolver.
        if (args != null) {
            val categories = ArrayList<String?>()
            args.mapJsonObjectsTo(categories, DesignEditorActivitySetUpEditorEventListeners43_1)
            Event("cmdGotShapeCategories", categories).post(0L)
        }
    }
}
