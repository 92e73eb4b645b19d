/*
 * Reloads the project; the loading dialog appears only before a first load. It then checks
 * scheduled posts of edited designs, or unloads the page.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.utilities.fetchScheduledPosts
import com.dorderio.app.utilities.hasAnyAppUnlocked
import com.dorderio.flyers.R
import kotlin.jvm.internal.Lambda
import org.json.JSONArray
import org.json.JSONObject

class RefetchProjectListener(private val activity: DesignEditorActivity) : Lambda<Unit>(3), Function3<JSONObject?, JSONArray?, String?, Unit> {
    override fun invoke(p0: JSONObject?, p1: JSONArray?, p2: String?) {
        if (!activity.isProjectLoaded)
            activity.showProgressDialog(R.string.loading)

        activity.refetchProject(true) {
            if (hasAnyAppUnlocked() && activity.editedDesignIds.isNotEmpty()) {
                // One edited design narrows the query to design_id=<id>. Two or more widen it to
                // the whole project.
                fetchScheduledPosts(
                    activity,
                    true,
                    if (activity.editedDesignIds.size == 1)
                        "design_id=${activity.editedDesignIds.first()}"
                    else
                        "project_id=${activity.projectId}"
                ) { posts, _, _ ->
                    CheckAffectedScheduledPosts(activity)(posts)
                }
            } else {
                // The other branch unloads it too, unless posts of the edited pages are to be updated.
                activity.unloadPage()
            }
        }
    }
}
