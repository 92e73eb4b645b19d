/*
 * Passes a failure from the current-page request to the activity's error reporting.
 */
package com.dorderio.app.activity.main

internal class GetCurrentPageErrorLambda(
    private val activity: DesignEditorActivity
) : (Throwable) -> Unit {
    override fun invoke(e: Throwable) {
        activity.reportError(e)
    }
}
