/*
 * Applies a page number sent as a string to the activity. Events, print buttons and the
 * description are then updated in the same order as the id-based lookup lambda.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.Event
import com.dorderio.core.util.asNumber

internal class GetCurrentPageLambda(
    private val activity: DesignEditorActivity,
    private val fromRefreshPageInfo: Boolean,
    private val fromMoveToPage: Boolean
) : (String) -> Unit {
    override fun invoke(message: String) {
        val pageNumber = message.trim().asNumber()
        // A message that asNumber cannot read leaves the page and all state unchanged.
        if (pageNumber != null) {
            activity.currentPage = pageNumber

            if (fromRefreshPageInfo) {
                activity.isPageInfoRefreshable = false
                activity.canSave = false

                Event("cmdHidePageOrderProgress").post(0)
            }

            Event("cmdUpdateCurrentPage", number = activity.currentPage, project = activity.project, flag = fromMoveToPage).post(0)

            if (fromMoveToPage)
                activity.scheduleHistoryCompare()

            activity.updatePrintButtons()
            activity.updatePageDescription()

            // The print flow starts only once the editor has loaded, after the page number is set.
            if (activity.editorLoaded)
                activity.startPrintFlow()
        }
    }
}
