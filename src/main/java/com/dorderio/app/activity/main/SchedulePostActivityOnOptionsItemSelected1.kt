package com.dorderio.app.activity.main

import com.dorderio.app.model.Cache
import com.dorderio.app.model.Event
import com.dorderio.app.utilities.showConnectionError
import com.dorderio.core.util.toastMessageRes
import com.dorderio.flyers.R

/**
 * What the delete item of [activity]'s menu does once the server answered the deletion of the
 * post's entries: on [success] the post leaves the cached schedule (the posts equal to it, see
 * [SchedulePostActivityOnOptionsItemSelectedPredicate]), the screens hear of it and the activity
 * closes; otherwise the user is told the server could not be reached. Either way the activity is
 * no longer processing.
 */
class SchedulePostActivityOnOptionsItemSelected1(val activity: SchedulePostActivity) : (Boolean) -> Unit {
    override fun invoke(success: Boolean) {
        with(activity) {
            if (success) {
                Cache.scheduledPosts?.removeAll(SchedulePostActivityOnOptionsItemSelectedPredicate(this@SchedulePostActivityOnOptionsItemSelected1))
                toastMessageRes(R.string.finished)
                Event("cmdPostDeleted", scheduledPost).post(0L)
                finish()
            } else if (dismissDialog())
                showConnectionError()

            processing = false
        }
    }
}
