/*
 * Final UI-thread step: if any removed targets remain, OAuth starts for the app of the first one;
 * otherwise the schedule is submitted when checkOnline returns false.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.utilities.checkOnline

class ReauthenticateFinish(private val outer: ReauthenticateAndSchedule) : (SchedulePostActivity) -> Unit {
    override fun invoke(it: SchedulePostActivity) {
        outer.activity.setProcessing(8)

        if (it.removedTargets!!.isNotEmpty())
            outer.activity.launchOAuth(it.removedTargets!!.first().app)
        else if (!it.checkOnline())
            it.submitSchedule(outer.caption, outer.link, outer.text)
    }
}
