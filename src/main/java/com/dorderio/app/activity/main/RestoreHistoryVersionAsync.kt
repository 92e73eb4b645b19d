/*
 * Background step of a version restore: it reads the page's version file as a string and posts it,
 * with this object, to a UI-thread action. Any Throwable is logged with the version, project and
 * page id and goes no further.
 */
package com.dorderio.app.activity.main

import c7.AsyncContext
import c7.onUiThread
import streams.readStream as readString
import logging.Logger2 as Logger
import com.dorderio.app.model.ProjectPage

class RestoreHistoryVersionAsync(val activity: DesignEditorActivity, val page: ProjectPage, val version: Int) : (AsyncContext) -> Unit {
    override fun invoke(ac: AsyncContext) {
        try {
            val svg = page.versionFile.inputStream().readString()
            onUiThread(ac, RestoreHistoryVersionActivityAction(this@RestoreHistoryVersionAsync, svg))
        } catch (e: Throwable) {
            Logger.logError(Exception("Unable to restore version $version for project ${activity.project} (ID ${activity.projectId}) and design ${page.id}", e))
        }
    }
}
