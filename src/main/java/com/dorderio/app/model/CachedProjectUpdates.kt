package com.dorderio.app.model

import android.content.Context

/**
 * Puts [project], as just read from the server, in place of the cached copies of the same design
 * in every list the screens have loaded ([Cache.projectsByKey]), so that they show it as it is now.
 * The context (the screen's activity) may be gone; the caches are the app's and are updated anyway.
 */
fun Context?.updateCachedProject(project: Project) {
    synchronized(Cache.projectsByKey) {
        for (projects in Cache.projectsByKey.values) {
            for (index in projects.indices) {
                val cached = projects[index]
                if (project.id != 0L && cached.id == project.id || project.encodedId.isNotEmpty() && cached.encodedId == project.encodedId)
                    projects[index] = project
            }
        }
    }
}
