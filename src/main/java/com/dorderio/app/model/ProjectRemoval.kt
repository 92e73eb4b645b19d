package com.dorderio.app.model

/**
 * Takes [project] out of [projects], the cached list of [dataKey] (a project counts as the same
 * when it equals one there, see Project.equals), and stores the list again ([cacheProjects]).
 * Returns whether it was there.
 */
fun removeProject(projects: MutableList<Project>, dataKey: String, project: Project): Boolean {
    val removed = projects.removeAll { it == project }
    if (removed)
        cacheProjects(dataKey, projects)
    return removed
}
