/*
 * Asks the editor's web view to zoom to fit, ignoring all callback arguments. It does nothing if
 * the view is not found.
 */
package com.dorderio.app.activity.main

import android.webkit.WebView
import o.sendCommand
import com.dorderio.flyers.R
import kotlin.jvm.internal.Lambda
import org.json.JSONArray
import org.json.JSONObject

class WebViewZoomFitListener(private val activity: DesignEditorActivity) : Lambda<Unit>(3), Function3<JSONObject?, JSONArray?, String?, Unit> {
    override fun invoke(p1: JSONObject?, p2: JSONArray?, p3: String?) {
        activity.findViewById<WebView>(R.id.webView)?.sendCommand("zoom", "fit")
    }
}
