/*
 * Runs when the editor has a background element and no FlipAll action item. It fetches the
 * design's background layers. If one has a url, it replaces the background element and announces
 * it. Otherwise it asks a web view to select the background: first the picker fragment's view,
 * then the editor's own.
 */
package com.dorderio.app.activity.main

import android.webkit.WebView
import o.AppBridge
import com.dorderio.app.model.ElementActionType
import com.dorderio.app.model.ElementType
import com.dorderio.app.model.Event
import com.dorderio.flyers.R
import org.json.JSONArray
import org.json.JSONObject

class SelectBackgroundLayer36(private val activity: DesignEditorActivity) : ((JSONObject?, JSONArray?, String?) -> Unit) {
    override fun invoke(jo: JSONObject?, ja: JSONArray?, ret: String?) {
        with(activity) {
            if (elements.any { it.type == ElementType.background }) {
                if (items.find { it.type == ElementActionType.FlipAll } == null) {
                    fetchDesignLayers("background") { layers ->
                        val i = elements.indexOfFirst { it.type == ElementType.background }
                        if (i > -1) {
                            // Only a layer with a non-null url qualifies, and the first such layer
                            // in list order is used.
                            val backgroundOfNewLayers = layers.find { it.url != null }

                            // isHandled is true after a replacement and true when a picker
                            // fragment exists. It is null only when neither applies, and that null
                            // triggers the fallback below.
                            val isHandled = if (backgroundOfNewLayers != null) {
                                elements[i] = backgroundOfNewLayers
                                // layerElements is updated separately, and only if it also holds a
                                // background entry. This inner i shadows the outer index.
                                layerElements.indexOfFirst { it.type == ElementType.background }.let { i ->
                                    if (i > -1)
                                        layerElements[i] = backgroundOfNewLayers
                                }
                                appendAll(getApplicableElements())
                                // The event carries the new layer's id, and that layer is its only
                                // item.
                                Event("cmdAddLayers", backgroundOfNewLayers.id, items = listOf(backgroundOfNewLayers)).post(0)
                                true
                            } else {
                                getPickerFragment()?.let { pickerFragment ->
                                    pickerFragment.view!!.findViewById<WebView>(R.id.webView)?.let {
                                        AppBridge.callFunction(it, "select", "background")
                                    }

                                    pickerFragment.refresh()
                                    true
                                }
                            }

                            // Neither a new background layer nor a picker fragment: select it in the editor's own web view
                            if (isHandled == null)
                                findViewById<WebView>(R.id.webView)?.let {
                                    AppBridge.callFunction(it, "select", "background")
                                }
                        }
                    }
                }
            }
        }
    }
}
