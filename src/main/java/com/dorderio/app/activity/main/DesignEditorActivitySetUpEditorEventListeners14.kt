/*
 * Runs the pending page-changed JavaScript once the editor is loaded, then fetches the current
 * page on every path. The script is cleared from both the intent and the activity, so it runs only
 * once.
 */
package com.dorderio.app.activity.main

import android.webkit.WebView
import com.dorderio.core.base.runDelayed as uiContext
import com.dorderio.flyers.R
import o.runJs
import org.json.JSONArray
import org.json.JSONObject

class DesignEditorActivitySetUpEditorEventListeners14(private val activity: DesignEditorActivity) :
    (JSONObject?, JSONArray?, String?) -> Unit {
    override fun invoke(data: JSONObject?, dataArray: JSONArray?, error: String?) {
        if (activity.editorLoaded && activity.onPageChangedJs != null) {
            activity.findViewById<WebView>(R.id.webView)?.runJs(activity.onPageChangedJs!!)
            activity.intent.removeExtra("argOnPageChangedJsStringToRun")
            activity.onPageChangedJs = null
            activity.ranOnPageChangedJs = true

            // With no save awaited, it requests an export and a save, then fetches the page in a
            // later UI step rather than at once.
            if (!activity.isEditorAwaitingSave) {
                activity.isExportRequested = true
                activity.save(true)
                uiContext {
                    activity.fetchCurrentPage(force = true)
                }
            } else
                activity.fetchCurrentPage(force = true)
        } else
            activity.fetchCurrentPage(force = true)
    }
}
