package com.dorderio.app.model

/**
 * Keeps [project] among the designs the app holds, on its own under [key] (its id), so that the
 * screens opened for it find it (see [DesignRepository.Store.getProject]) before any list holding
 * it is loaded.
 */
fun cacheProject(project: Project, key: Any) {
    Cache.projectsByKey["Project_$key"] = mutableListOf(project)
}
