/*
 * Handles the reply to a new-schedule request. Unlike the edit handler, any non-200 status toasts
 * a failure for every target with no checkOnline test, and failed keeps its value.
 */
package com.dorderio.app.activity.main

import com.dorderio.core.util.iToast as showContextToast
import com.dorderio.flyers.R
import api.AnyApiResponse as ApiResponse
import resources.getString as formatRes

/**
 * Function class.
 *
 */
class ScheduleNewResult(private val activity: SchedulePostActivity) : (ApiResponse) -> Unit {
    override fun invoke(it: ApiResponse) {
        if (it.status == 200)
            activity.failed = false
        else
            activity.targets.forEach {
                activity.showContextToast(formatRes(R.string.could_not_schedule_post_for_s1_on_s2, it.name, it.appName))
            }

        // The count is decremented under the activity's lock so concurrent replies do not lose a
        // count, and finishIfDone follows every reply.
        synchronized(activity) {
            activity.pendingRequests--
        }

        activity.finishIfDone()
    }
}
