package com.dorderio.app.utilities

import com.dorderio.app.fragments.ScheduleLauncher
import com.dorderio.app.fragments.UserProjects
import com.dorderio.app.model.Project
import org.threeten.bp.LocalDate

/**
 * Opens the scheduling of page [page] of [project] from the projects list, on [dateTime] when one
 * was chosen (the calendar's day); the result comes back to the list ([ScheduleLauncher]).
 */
fun UserProjects.openScheduler(project: Project, page: Int, dateTime: LocalDate?) {
    scheduleDateTime = dateTime
    ScheduleLauncher(this, project, page).invoke()
}
