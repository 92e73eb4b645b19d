/*
 * Handles the page preview load outcome. Only on failure, and only when the activity has a
 * project, it calls pingAndNotify with the current and captured pages.
 */
package com.dorderio.app.activity.main

class DesignEditorActivityLoadPreviewLet2Inner2(
    val parent: DesignEditorActivityLoadPreviewLet2
) : (DesignEditorActivity, Boolean) -> Unit {

    override fun invoke(activity: DesignEditorActivity, success: Boolean) {
        if (!success) {
            val project = activity.project
            if (project != null) {
                project.pingAndNotify(parent.activity, activity.currentPage, parent.projectPage)
            }
        }
    }
}
