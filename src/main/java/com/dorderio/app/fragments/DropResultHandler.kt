/*
 * Handles the API reply after a project is dropped from the list stored under dataKey onto the
 * list under newDataKey. On status 200 it moves the project between the cached lists in
 * Cache.projectsByKey, keeping the target list ordered by updatedAt, and saves the target list. It
 * then updates the UserProjects screen according to which key it currently shows, and broadcasts
 * cmdUpdateProjects. Any other status shows an error toast and hides the progress indicator.
 */
package com.dorderio.app.fragments

import android.view.View
import api.AnyApiResponse as ApiResponse
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Event
import com.dorderio.app.model.Project
import com.dorderio.app.model.removeProject
import com.dorderio.app.model.cacheProjects as saveProjects
import com.dorderio.app.utilities.toastUnexpectedError as toastError
import com.dorderio.core.util.iToast as toast
import com.dorderio.flyers.R
import com.dorderio.app.model.ListItem

class DropResultHandler(val projects: UserProjects, val dataKey: String, val item: ListItem, val newDataKey: String) : (ApiResponse) -> Unit {
    override fun invoke(result: ApiResponse) {
        if (result.status == 200) {
            val projectsByKey = Cache.projectsByKey

            val existing = projectsByKey[dataKey]

            if (existing != null)
                // item must be a Project here and below, because each use casts it without a
                // check.
                removeProject(existing, dataKey, item as Project)

            val onExisting = projectsByKey[newDataKey]

            if (onExisting != null) {
                // Insert before the first project that is newer than the dropped one
                val index = onExisting.indexOfFirst {
                    // Example: for updatedAt values 10, 30, 50 and a dropped project at 40, index
                    // is 2, so it goes before 50; if none is newer, index is -1 and it is
                    // appended.
                    it.updatedAt > (item as Project).updatedAt
                }

                if (index > -1)
                    onExisting.add(index, item as Project)
                else
                    onExisting.add(item as Project)

                // Only the target list is saved here, and only when that key already has a cached
                // list.
                saveProjects(newDataKey, onExisting)
            }

            toast(projects, R.string.finished)

            // Only the first matching branch runs, so a drop onto the same key as the shown one
            // takes the removal branch.
            when {
                dataKey == projects.currentDataKey() -> {
                    projects.remove(item)
                    projects.setProgressVisibility(View.GONE)
                }
                newDataKey == projects.currentDataKey() -> {
                    projects.refreshAdapter()
                    projects.refresh()
                }
                else -> projects.setProgressVisibility(View.GONE)
            }

            // The event carries this fragment's hashCode so receivers can tell which UserProjects
            // instance sent it.
            Event("cmdUpdateProjects", projects.hashCode()).send(0L)
        } else {
            toastError(projects)
            projects.setProgressVisibility(View.GONE)
        }
    }
}
