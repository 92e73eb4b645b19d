/*
 * When the replace command calls back, the selection is cleared first, so the replaced element
 * ends up as the only selected item.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.EditorElement
import org.json.JSONArray
import org.json.JSONObject

class ReplaceVectorOrImageCallback(
    val element: EditorElement,
    val activity: DesignEditorActivity,
    val src: String,
    val isVector: Boolean,
    val type: String
) : (JSONObject?, JSONArray?, String?) -> Unit {
    override fun invoke(result: JSONObject?, args: JSONArray?, callbackId: String?) {
        activity.deselectAll()
        activity.selectElements(listOf(element))
    }
}
