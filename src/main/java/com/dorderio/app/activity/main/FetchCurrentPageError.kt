/*
 * Error callback that ignores the throwable and retries by calling getCurrentPage again with the
 * same two flags it was created with.
 */
package com.dorderio.app.activity.main

class FetchCurrentPageError(private val activity: DesignEditorActivity, private val fromRefreshPageInfo: Boolean, private val fromMoveToPage: Boolean) : (Throwable) -> Unit {
    override fun invoke(it: Throwable) {
        activity.getCurrentPage(fromRefreshPageInfo, fromMoveToPage)
    }
}
