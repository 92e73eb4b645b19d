/*
 * Builds the page-order pull-out fragment from the editor's state, passes the serialized project,
 * current page, pending page id and restrictions as arguments, and shows it in the pull-out
 * picker.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.Screen
import com.dorderio.app.model.Event
import com.dorderio.core.util.serialized as toJsonString
import extensions.args
import extensions.withArguments as withArgs

internal object DoWithCleanProjectPageOrder : (DesignEditorActivity) -> Unit {
    override fun invoke(activity: DesignEditorActivity) {
        val f = Screen.PULL_OUT_PAGE_ORDER.create()
        f.withArgs(
            "argProject" to activity.project!!.toJsonString(),
            "argEditorCurrentPage" to activity.currentPage,
            "argPreviewUrl" to activity.pendingPageId,
            "argRestrictions" to activity.restrictions.toString()
        )

        // The restricted template is serialized and put into the fragment's bundle only when one
        // is present.
        if (activity.restrictedTemplate != null)
            f.args.putString("argRestrictedTemplate", activity.restrictedTemplate!!.toJsonString())

        activity.showFragmentInPulloutPicker(f, true)
        // After showing the fragment, posts an event with the flag set to lock nested scrolling,
        // passing a delay argument of 200.
        Event("cmdToggleNestedScrollingLock", flag = true).post(200)
    }
}
