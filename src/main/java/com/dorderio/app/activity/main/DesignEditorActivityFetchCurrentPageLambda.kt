/*
 * Resolves the current page from a page id sent as a string. It then posts the page events and
 * refreshes print and description state in a fixed order.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.Event
import logging.Logger2

internal class DesignEditorActivityFetchCurrentPageLambda(
    private val activity: DesignEditorActivity,
    private val fromRefreshPageInfo: Boolean,
    private val fromMoveToPage: Boolean
) : (String) -> Unit {


    override operator fun invoke(message: String) {
        // Unparseable text is logged and becomes null, which matches no page. Otherwise the index
        // of the matching page plus one becomes currentPage: page ids 7, 12, 30 and the message "
        // 12" give page 2.
        val pageId = try {
            message.trim().toLong()
        } catch (e: Throwable) {
            Logger2.logThrowable(e)
            null
        }
        // Falls back to getCurrentPage when no page of the project matches the id
        activity.currentPage = activity.project?.pages?.indexOfFirst { pageId != null && it.id == pageId }?.takeIf { it > -1 }?.plus(1) ?: return activity.getCurrentPage(fromRefreshPageInfo, fromMoveToPage)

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

        if (activity.editorLoaded)
            activity.startPrintFlow()
    }
}
