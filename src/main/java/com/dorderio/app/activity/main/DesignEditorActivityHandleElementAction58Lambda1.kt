/*
 * Confirms an element action from a dialog. It sends the explode command and then a deselect_all
 * event to the editor web view, each only if the view is found. It then posts
 * cmdElementActionSelected with the parent's caller id and action type. first() throws if the
 * parent's element list is empty.
 */
package com.dorderio.app.activity.main

import android.content.DialogInterface
import android.webkit.WebView
import com.dorderio.app.model.Event
import com.dorderio.flyers.R
import o.AppBridge

class DesignEditorActivityHandleElementAction58Lambda1(
    val parent: DesignEditorActivityHandleElementAction58
) : (DialogInterface) -> Unit {

    override fun invoke(it: DialogInterface) {
        val webView = parent.activity.getCachedView(R.id.webView) as WebView?
        if (webView != null) {
            AppBridge.executeCommand(webView, "explode")
        }

        val view = parent.activity.getCachedView(R.id.webView) as WebView?
        if (view != null) {
            AppBridge.triggerEvent(view, "deselect_all")
        }

        // The elements are passed through first() along with the caller id.
        Event("cmdElementActionSelected", null, parent.callerId, null, parent.item.type, parent.elements.first()).post(0L)
    }
}
