/*
 * Formats a page index with that page's id in parentheses, e.g. "0 (7)".
 */
package com.dorderio.app.activity.main

class PrintFlowLabelLambda(val activity: DesignEditorActivity) : (Int) -> String {
    override fun invoke(it: Int) = "$it (${activity.project?.pages?.getOrNull(it)?.id})"
}
