/*
 * Handles the post-now response. Progress is hidden first. A 200 triggers a refetch of scheduled
 * posts, and a successful refetch shows a finished toast through PostNowToastCallback. Any other
 * code shows a connection or error toast.
 */
package com.dorderio.app.fragments

import android.view.View
import api.AnyApiResponse as ApiResponse
import com.dorderio.app.utilities.fetchScheduledPosts
import com.dorderio.app.utilities.toastCheckConnectionOrError as toastCheckConnectionOrErrorDefault
import extensions.isAlive

class PostNowCallback(val schedule: Schedule) : (ApiResponse) -> Unit {

    override fun invoke(response: ApiResponse) {
        schedule.setProgressVisibility(View.GONE)

        if (response.code == 200) {
            schedule.setRefreshing()

            // The refetch is skipped if the fragment is no longer alive.
            if (schedule.isAlive) {
                fetchScheduledPosts(
                    schedule.activity,
                    false,
                    arrayOf(),
                    FetchPostsCallback(schedule, PostNowToastCallback(this))
                )
            }
        } else {
            schedule.toastCheckConnectionOrErrorDefault()
        }
    }
}
