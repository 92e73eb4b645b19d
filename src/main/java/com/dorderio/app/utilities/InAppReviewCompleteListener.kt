/*
 * Decides whether the launched review flow was shown. An exception counts as failure, which is
 * logged before the store listing opens. A run over 1000 ms counts as shown. A quicker run returns
 * early and leaves the verdict to InAppReviewDelayedCheck 500 ms later.
 */
package com.dorderio.app.utilities

import analytics.Analytics
import com.dorderio.core.base.runDelayed
import com.google.android.play.core.tasks.OnCompleteListener
import com.google.android.play.core.tasks.Task
import logging.Logger2

class InAppReviewCompleteListener(
    val owner: InAppReviewRequestListener,
    val startTime: Long,
    val versionCode: Int
) : OnCompleteListener<Void> {
    override fun onComplete(result: Task<Void>) {
        val millis = System.currentTimeMillis() - startTime

        Logger2.logDebug("launchReviewFlow finished in ${millis}ms")

        val e: Exception? = when {
            result.exception != null -> Exception("launchReviewFlow failed with exception", result.exception)
            // Exactly 1000 ms is not over the limit, so it goes to the delayed check.
            millis > 1000 -> {
                Analytics.logEvent("In-app review displayed")
                null
            }
            else -> {
                // Finished quickly, so check again shortly whether the review was actually shown
                runDelayed(500L, InAppReviewDelayedCheck(this))
                return
            }
        }

        if (e != null) {
            Logger2.logError(e)

            owner.activity.openStoreListing()
        }
    }
}
