/*
 * Advances the reauthentication progress dialog on the UI thread and shows the current target's
 * name as its heading.
 */
package com.dorderio.app.activity.main

import com.dorderio.core.util.setProgressHeadingText
import com.dorderio.core.util.setProgressValue
import com.dorderio.app.model.SocialTarget

/**
 * Function class.
 *
 */
class ReauthenticateProgressUpdate(private val target: SocialTarget, private val i: Int) : (SchedulePostActivity) -> Unit {
    override fun invoke(it: SchedulePostActivity) {
        it.currentDialog?.setProgressHeadingText(target.name)
        // The index is zero-based, so i + 1 reaches the bar's max (the target count) at the last
        // target.
        it.currentDialog?.setProgressValue(i + 1)
    }
}
