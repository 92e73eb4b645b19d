/*
 * Forwards the object's id to HideCropControls.onElementSelected, passing null when the object
 * itself is null. A missing id key throws.
 */
package com.dorderio.app.activity.main

import org.json.JSONArray
import org.json.JSONObject

class HideCropControlsById33(private val hideCropControls: HideCropControls) : ((JSONObject?, JSONArray?, String?) -> Unit) {
    override fun invoke(jo: JSONObject?, ja: JSONArray?, ret: String?) {
        hideCropControls.onElementSelected(jo?.getString("id"))
    }
}
