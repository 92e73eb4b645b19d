/*
 * Applies spacing and color to library text placed on the canvas, selects it in the editor web
 * view and registers it as a layer.
 */
package com.dorderio.app.activity.main

import android.webkit.WebView
import com.dorderio.flyers.R
import o.sendCommand as evaluate
import o.callJs as evaluateWithParams
import org.json.JSONObject

class AddLibraryTextSuccessCallback(
    private val parent: AddLibraryTextToCanvasAction,
    private val joSpacing: JSONObject,
    private val color: String
) : (String) -> Unit {
    override fun invoke(svgUrl: String) {
        val jsonParams = JSONObject().put("spacing", joSpacing).put("color", color)
        // The URL arrives wrapped in quotes, which are trimmed at both ends; both web view calls
        // are skipped when no web view is cached.
        val url = svgUrl.trim('"')
        (parent.activity.getCachedView(R.id.webView) as WebView?)?.evaluateWithParams(url, jsonParams.toString())
        (parent.activity.getCachedView(R.id.webView) as WebView?)?.evaluate("select", url)
        parent.activity.addLayers(url)
    }
}
