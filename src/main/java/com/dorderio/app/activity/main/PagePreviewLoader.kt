/*
 * Handles the result of a page-preview check. On success it loads the page image into the
 * activity's design view, sizing it to the scaled design size. Either dimension falls back to 300
 * or 150 when it is zero or negative. The drawable already shown is kept as the failure image. On
 * failure it pings again.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.Size
import com.dorderio.core.util.loadPath
import com.dorderio.core.util.resizeTo
import com.dorderio.core.util.failure as withFailureDrawable
import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.NetworkPolicy
import kotlinx.android.synthetic.main.activity_schedule_post.*
import com.dorderio.app.model.ProjectPage

class PagePreviewLoader(
    val page: ProjectPage,
    private val scaledDesignSize: Size,
    private val pingFailed: Boolean,
    private val index: Int
) : (SchedulePostActivity, Boolean) -> Unit {

    override fun invoke(a: SchedulePostActivity, success: Boolean) {
        if (success) {
            loadPath(page.getPageUrl("/877/")).also { rc ->
                val project = a.project

                // For private projects, Picasso neither stores the preview on disk nor keeps it in
                // memory cache.
                if (project.isPrivate)
                    rc.networkPolicy(NetworkPolicy.NO_STORE).memoryPolicy(MemoryPolicy.NO_STORE)
            }.withFailureDrawable(a.ivDesign.drawable.mutate()).
                    resizeTo(
                        // Fall back to a default size when the scaled size is unknown
                        if (scaledDesignSize.width > 0) scaledDesignSize.width else 300f,
                        if (scaledDesignSize.height > 0) scaledDesignSize.height else 150f
                    ).
                    into(a.ivDesign)
        } else {
            // Preview not available yet: ping again unless a ping already failed
            if (!pingFailed)
                // Each retry carries the attempt index forward, so a callback holding index 2
                // re-pings with 3.
                a.project.pingAndNotify(a, index + 1, page)
        }
    }
}
