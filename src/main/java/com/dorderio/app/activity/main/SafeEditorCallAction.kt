/*
 * Calls a named action in the editor WebView. It passes param when it is non-null and calls the
 * action without a parameter otherwise; if the activity has no WebView with that id, nothing
 * happens.
 */
package com.dorderio.app.activity.main

import android.webkit.WebView
import com.dorderio.flyers.R
import o.AppBridge

class SafeEditorCallAction(val activity: DesignEditorActivity, val param: String?, val action: String) : () -> Unit {
    override fun invoke() {
        if (param != null) {
            activity.findViewById<WebView>(R.id.webView)?.let {
                AppBridge.callActionWithParam(it, action, param)
            }
        } else {
            activity.findViewById<WebView>(R.id.webView)?.let {
                AppBridge.callAction(it, action)
            }
        }
    }
}
