/*
 * Adapts the three-argument JSON callback to ShowCropControls, ignoring every argument and
 * entering reposition mode on each call.
 */
package com.dorderio.app.activity.main

import org.json.JSONArray
import org.json.JSONObject

class ShowCropControlsTrigger30(private val showCropControls: ShowCropControls) : ((JSONObject?, JSONArray?, String?) -> Unit) {
    override fun invoke(jo: JSONObject?, ja: JSONArray?, ret: String?) {
        showCropControls()
    }
}
