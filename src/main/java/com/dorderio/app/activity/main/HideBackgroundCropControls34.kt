/*
 * Forwards a selection to HideCropControls with the object's id, or "background" when the object
 * is null. An object without an id makes getString throw.
 */
package com.dorderio.app.activity.main

import org.json.JSONArray
import org.json.JSONObject

class HideBackgroundCropControls34(private val hideCropControls: HideCropControls) : ((JSONObject?, JSONArray?, String?) -> Unit) {
    override fun invoke(jo: JSONObject?, ja: JSONArray?, ret: String?) {
        hideCropControls.onElementSelected(jo?.getString("id") ?: "background")
    }
}
