package com.dorderio.app.activity.main

import android.content.Intent
import androidx.fragment.app.Fragment
import com.dorderio.app.model.VideoProject
import com.dorderio.app.model.createNew
import com.dorderio.dynamic.VideoEditorActivity

/**
 * A screen that lets the user try an animated design: a new video project with a blank frame is
 * made and opened in the video editor.
 */
interface CreateProjectEntry {
    /** Makes a new video project and opens it in the video editor, over [fragment]'s activity. */
    fun openCreateProject(fragment: Fragment) {
        val activity = fragment.activity ?: return

        VideoProject.createNew(activity) { project ->
            activity.startActivity(Intent(activity, VideoEditorActivity::class.java).putExtra("argProjectId", project.id))
        }
    }
}
