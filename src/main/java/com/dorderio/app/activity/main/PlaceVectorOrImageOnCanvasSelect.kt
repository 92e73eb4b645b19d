/*
 * Selects a newly placed vector once its content exists, by clearing the current selection and
 * sending a select event with the element's id to the web view.
 */
package com.dorderio.app.activity.main

import android.webkit.WebView
import com.dorderio.flyers.R
import org.json.JSONArray
import org.json.JSONObject
import o.sendCommand as postEvent

class PlaceVectorOrImageOnCanvasSelect(val outer: PlaceVectorOrImageOnCanvasSvgId, val id: String) : (JSONObject?, JSONArray?, String?) -> Unit {
    override fun invoke(json: JSONObject?, args: JSONArray?, callbackId: String?) {
        // Deselecting first leaves the new element as the only one selected.
        outer.outer.activity.deselectAll()
        outer.outer.activity.findViewById<WebView>(R.id.webView)?.postEvent("select", id)
    }
}
