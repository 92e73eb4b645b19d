/*
 * Completion callback for a project fetch. It sets progress visibility first, so that step runs
 * even for a null result, and then caches a non-null project with defaults.
 */
package com.dorderio.app.fragments

import com.dorderio.app.model.Project
import com.dorderio.app.model.updateProjectInCachesWithDefaults
import extensions.lifecycleActivity

class ExportOptionsDownload1(
  private val exportOptions: ExportOptions
) : Function1<Project?, Unit> {
  override fun invoke(project: Project?) {
    exportOptions.setProgressVisibility(8)

    if (project != null)
      exportOptions.lifecycleActivity.updateProjectInCachesWithDefaults(project)
  }
}
