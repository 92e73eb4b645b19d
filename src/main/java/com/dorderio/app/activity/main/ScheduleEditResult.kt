/*
 * Handles the reply to an edit-schedule request. A 200 clears the activity's failed flag; other
 * statuses show one toast per target when checkOnline returns false. Either way, the
 * pending-request count then drops and finishIfDone is checked.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.utilities.checkOnline
import com.dorderio.core.util.iToast as showContextToast
import com.dorderio.flyers.R
import api.AnyApiResponse as ApiResponse
import resources.getString as formatRes

/**
 * Function class.
 *
 */
class ScheduleEditResult(private val activity: SchedulePostActivity) : (ApiResponse) -> Unit {
    override fun invoke(it: ApiResponse) {
        if (it.status == 200) {
            activity.failed = false
        } else if (!activity.checkOnline())
            activity.targets.forEach {
                activity.showContextToast(formatRes(R.string.could_not_schedule_post_for_s1_on_s2, it.name, it.appName))
            }

        synchronized(activity) {
            activity.pendingRequests--
        }

        activity.finishIfDone()
    }
}
