package com.dorderio.app.fragments

import android.view.View
import com.dorderio.app.model.Design
import com.dorderio.app.utilities.fetchProject
import java.util.Date

/**
 * Opens the scheduler for [design], a post of the schedule: to change it, or with [duplicate] to
 * schedule a copy of it. The post's design is fetched again first, so the scheduler shows its
 * page as it is now ([EditDateCallback] opens it, at the date it is given).
 */
class EditCallback(
    val schedule: Schedule,
    val design: Design,
    val duplicate: Boolean
) : (Date) -> Unit {

    override fun invoke(date: Date) {
        schedule.setProgressVisibility(View.VISIBLE)
        fetchProject(schedule.activity, design.projectId, EditDateCallback(this, date))
    }
}
