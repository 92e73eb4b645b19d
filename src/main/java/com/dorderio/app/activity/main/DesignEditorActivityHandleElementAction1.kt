/*
 * Deletes the given editor elements in two passes, backgrounds first and then every other type,
 * and finally resets the activity's selection. The silent flag decides whether the web view gets a
 * delete command in between.
 */
package com.dorderio.app.activity.main

import android.webkit.WebView
import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.ElementType
import com.dorderio.flyers.R
import o.AppBridge

class DesignEditorActivityHandleElementAction1(
    val activity: DesignEditorActivity,
    val elements: List<EditorElement>
) : (Boolean) -> Unit {

    override fun invoke(silent: Boolean) {
        // Background elements are deleted before all others
        val backgrounds = elements.filter { it.type == ElementType.background }
        for (element in backgrounds) {
            activity.deleteElement(element, null, 0, true)
        }

        if (!silent) {
            val webView = activity.getCachedView(R.id.webView) as WebView?
            if (webView != null) {
                AppBridge.executeCommand(webView, "delete")
            }
        }

        val others = elements.filter { it.type != ElementType.background }
        for (element in others) {
            // The fifth argument is !silent, so only non-silent runs pass true here. Background
            // deletions never receive it.
            activity.deleteElement(element, null, 0, true, !silent)
        }

        activity.resetSelection()
    }
}
