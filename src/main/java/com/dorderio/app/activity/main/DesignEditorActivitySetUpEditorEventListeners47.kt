/*
 * Handles a selection of an image element by starting an image replacement in the web editor and
 * selecting that element natively. The incoming id is mapped twice: rect-background becomes
 * svg_background_image for the bridge call and background for selection; any other id is used as
 * is.
 */
package com.dorderio.app.activity.main

import android.webkit.WebView
import android.widget.RelativeLayout
import androidx.core.view.isGone
import com.dorderio.app.Screen
import com.dorderio.core.util.optStringNull as optStringNullWithDefaults
import com.dorderio.flyers.R
import o.AppBridge
import org.json.JSONArray
import org.json.JSONObject

class DesignEditorActivitySetUpEditorEventListeners47(
    val editor: DesignEditorActivity
) : ((JSONObject?, JSONArray?, String?) -> Unit) {
    override fun invoke(json: JSONObject?, args: JSONArray?, callback: String?) {
        with (editor) {
            val id = json?.optStringNullWithDefaults("id")
            // The background rectangle is selected as the background element
            val elementId = id.let { if (it == "rect-background") "background" else it }

            // Nothing happens without an id, or while the pull-out is open on a screen other than
            // the photo picker or the IMAGES print step screen.
            if (elementId != null && (!pullOutState.isOpen || currentScreen?.screenInfo == Screen.PULL_OUT_PHOTO_PICKER || currentScreen?.screenInfo == DesignEditorActivity.PrintStep.IMAGES.screen)) {
                // The print status is marked failed before the replacement starts, and the id is
                // sent inside single quotes in the argument text.
                setPrintStatus(false)
                val webView = findViewById<WebView>(R.id.webView)
                AppBridge.callFunction(webView, "printing", "replace_image", "{ id: '${if (id == "rect-background") "svg_background_image" else id}' }")
                val rlEditorAction = findViewById<RelativeLayout>(R.id.rlEditorAction)
                rlEditorAction.isGone = true
                // The second argument is true only for the background element.
                selectElement(elementId, elementId == "background")
            }
        }
    }
}
