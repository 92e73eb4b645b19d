package com.dorderio.app.model

/**
 * Takes [project] out of every cached list of projects (see [MutableList.removeFromCache]); lists
 * that don't hold it are left as they are.
 */
fun removeFromCache(project: Project) {
    for ((dataKey, projects) in Cache.projectsByKey)
        projects.removeFromCache(dataKey, project)
}
