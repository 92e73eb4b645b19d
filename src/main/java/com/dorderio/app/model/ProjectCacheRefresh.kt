package com.dorderio.app.model

import android.content.Context

/**
 * Writes [project] back into the cached design lists and tells the lists ([updateProjectInCaches]);
 * with [refreshList] the lists show it again at their top, as the design changed last.
 */
fun Context?.updateProjectInCaches(project: Project, refreshList: Boolean) =
    updateProjectInCachesWithDefaults(this, project, toTop = refreshList)
