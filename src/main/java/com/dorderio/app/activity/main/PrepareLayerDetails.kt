/*
 * Asks the web view, through AppBridge, for one layer's full design data by id. A reply goes to
 * PrepareLayerDetailsJson and a failure goes to PrepareLayerDetailsError. The instance carries the
 * shared list, counter, restrictions and recursion level that those follow-up steps read.
 */
package com.dorderio.app.activity.main

import android.webkit.WebView
import o.AppBridge
import com.dorderio.app.model.EditorElement
import org.jetbrains.anko.AnkoAsyncContext as AsyncContext
import org.json.JSONObject
import com.dorderio.flyers.R

class PrepareLayerDetails(
    val id: String, val element: EditorElement,
    val prepareInnerLayers: PrepareInnerLayers,
    val context: AsyncContext<DesignEditorActivity>,
    val logPrefix: String, val layers: MutableList<EditorElement>,
    val inSelection: Boolean, val restrictions: JSONObject, val recursionLevel: Int,
    val addInnerLayers: AddInnerLayers, val checkForCompletion: CheckForCompletion
) : (DesignEditorActivity) -> Unit {
    override fun invoke(activity: DesignEditorActivity) {
        val projectId = activity.projectId
        // Falls back to the current page index when there is no project, no pages or no page at
        // that index. With currentPage 3 and two pages, pageId is 3. It is used only in the
        // failure log.
        val pageId =
            activity.project?.pages?.getOrNull(activity.currentPage)?.pageId() ?: activity.currentPage.toLong()

        (activity.findCachedViewById(R.id.webView) as WebView?)?.let { webView ->
            AppBridge.getDesign(
                webView,
                id,
                PrepareLayerDetailsError(
                    this,
                    projectId,
                    pageId
                ),
                PrepareLayerDetailsJson(this)
            )
        }
    }
}
