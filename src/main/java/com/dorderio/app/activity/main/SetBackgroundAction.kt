/*
 * Sets the editor background from a color number, then posts an element-updated event for the
 * background.
 */
package com.dorderio.app.activity.main

import android.webkit.WebView
import resources.toHexColor as hexColor
import com.dorderio.app.model.Event
import com.dorderio.flyers.R
import o.AppBridge

class SetBackgroundAction(val activity: DesignEditorActivity) : (Number) -> Unit {
    override fun invoke(color: Number) {
        // Zero maps to 'none' instead of a hex string; any other number goes through toInt first,
        // which drops any fraction.
        val s = hexColor(color.toInt()).let { if (color.toInt() == 0) "none" else it }
        // If the WebView is missing, the property is skipped but the event below is still posted.
        activity.findViewById<WebView>(R.id.webView)?.let {
            AppBridge.setProperty(it, "background", "{'color' : '$s'}")
        }
        Event("cmdEditorElementUpdated", "background").post(0L)
    }
}
