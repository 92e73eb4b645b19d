/*
 * Handles the project fetched for a chosen date. On success it refreshes the caches, checks that
 * the selected design is still one of the project's pages, and opens SchedulePostActivity with the
 * project, design, date and duplicate flag. A null project only hides progress and shows a
 * connection or error toast.
 */
package com.dorderio.app.fragments

import android.view.View
import com.dorderio.app.activity.main.SchedulePostActivity
import com.dorderio.app.model.Project
import com.dorderio.app.model.updateProjectInCachesWithDefaults
import com.dorderio.app.utilities.toastCheckConnectionOrError as toastCheckConnectionOrErrorDefault
import com.dorderio.core.util.iToast as showFragmentToastRes
import com.dorderio.core.util.serialized as toJsonString
import com.dorderio.flyers.R
import java.util.Date

class EditDateCallback(
    private val outer: EditCallback,
    private val date: Date
) : (Project?) -> Unit {

    override fun invoke(kitProject: Project?) {
        with (outer.schedule) {
            setProgressVisibility(View.GONE)

            if (kitProject != null) {
                activity.updateProjectInCachesWithDefaults(kitProject)

                // The design is matched against the pages by id alone.
                val stillExists = kitProject.pages.any { it.id == outer.design.id }

                if (stillExists)
                    startPost(kitProject)
                else {
                    showFragmentToastRes(R.string.this_design_does_not_exist_anymore)

                    // A design that no longer exists still opens the post screen when editing, but
                    // stops here when duplicating.
                    if (!outer.duplicate)
                        startPost(kitProject)
                }
            } else {
                toastCheckConnectionOrErrorDefault()
            }
        }
    }

    private fun Schedule.startPost(kitProject: Project) {
        startActivity<SchedulePostActivity>(
            "argProject" to kitProject.toJsonString(),
            "item" to outer.design.toJsonString(),
            "DATE" to date,
            "DUPLICATING" to outer.duplicate
        )
    }
}
