package com.dorderio.app.activity.main

import android.content.Context
import com.dorderio.app.model.Project
import com.dorderio.app.model.ProjectPage

/**
 * Asks the server to make the preview of page [page] (1-based, [projectPage]) of the design now,
 * and tells the screens once it is there ("cmdOnTheFlyJpegIsNowThere", see [Project.pingAndNotify]).
 */
fun Project.generateJpegOnTheFly(context: Context, page: Int, projectPage: ProjectPage) {
    generateJpegOnTheFly(context, page)
    pingAndNotify(context, page, projectPage)
}
