/*
 * Receives the review-info request result. On success it captures the current versionCode and
 * start time, then launches the review flow and hands both values to InAppReviewCompleteListener.
 * A failed or incomplete request, or any Throwable raised while launching, becomes an Exception
 * that is logged before the store listing opens instead.
 */
package com.dorderio.app.utilities

import android.app.Activity
import appstate.versionCode
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.tasks.OnCompleteListener
import com.google.android.play.core.tasks.Task
import logging.Logger2

class InAppReviewRequestListener(
    val activity: Activity,
    val manager: ReviewManager
) : OnCompleteListener<ReviewInfo> {
    override fun onComplete(request: Task<ReviewInfo>) {
        val e = try {
            if (request.isComplete && request.isSuccessful) {
                // Read before launch so the later check can tell whether it rose.
                val currentVersionCode = versionCode
                val startTime = System.currentTimeMillis()

                manager.launchReviewFlow(activity, request.result)
                    .addOnCompleteListener(InAppReviewCompleteListener(this, startTime, currentVersionCode))
                null
            } else if (request.exception != null)
                Exception("requestReviewFlow failed with exception", request.exception)
            else
                Exception("requestReviewFlow failed without exception")
        } catch (e: Throwable) {
            Exception("requestReviewFlow failed with exception", e)
        }

        if (e != null) {
            Logger2.logError(e)

            activity.openStoreListing()
        }
    }
}
