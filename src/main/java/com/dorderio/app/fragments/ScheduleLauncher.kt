/*
 * Opens SchedulePostActivity for result with request code 6003. It passes the serialized project,
 * the page index and the fragment's scheduleDateTime as intent extras, so the result returns to
 * the fragment under that code.
 */
package com.dorderio.app.fragments

import com.dorderio.app.activity.main.SchedulePostActivity
import com.dorderio.app.model.Project
import com.dorderio.core.util.serialized as toJson
import intents.ActivityStarter
import extensions.lifecycleActivity

class ScheduleLauncher(val projects: UserProjects, val project: Project, val page: Int) : () -> Unit {
    override fun invoke() {
        val params = arrayOf<Pair<String, Any?>>(
                "argProject" to toJson(project),
                "index" to page,
                "DATE" to projects.scheduleDateTime
        )

        projects.startActivityForResult(
                projects.lifecycleActivity?.let { ActivityStarter.intentFor(it, SchedulePostActivity::class.java, *params) },
                6003
        )
    }
}
