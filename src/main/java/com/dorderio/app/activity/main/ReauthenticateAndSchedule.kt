/*
 * Background step that walks the Twitter targets holding a session and posts one progress update
 * per target to the UI thread. It then posts ReauthenticateFinish carrying the stored caption,
 * link and text.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.SocialTarget
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

/**
 * Function class.
 *
 */
class ReauthenticateAndSchedule(
        val activity: SchedulePostActivity,
        val twitterTargetsWithSession: Set<SocialTarget>,
        val caption: String,
        val link: String,
        val text: String
) : (AnkoAsyncContext<SchedulePostActivity>) -> Unit {
    override fun invoke(context: AnkoAsyncContext<SchedulePostActivity>) {
        twitterTargetsWithSession.forEachIndexed { i, it ->
            if (activity.isDialogShowing) {
                context.uiThread(ReauthenticateProgressUpdate(it, i))
                it.sessionId!!
            } else {
                // A dismissed dialog aborts the run: processing is cleared and no finish step is
                // posted.
                activity.processing = false
                return
            }
        }
        context.uiThread(ReauthenticateFinish(this))
    }
}
