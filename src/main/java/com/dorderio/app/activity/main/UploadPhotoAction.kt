/*
 * Packages one photo upload as a no-argument function, so callers can run it later; each
 * invocation creates a fresh EditorUploader for the activity's current project and starts it.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.model.Media
import com.dorderio.app.network.EditorUploader

class UploadPhotoAction(private val activity: DesignEditorActivity, private val photo: Media, private val resizingLogic: EditorUploader.PhotoResizingLogic, private val flow: MediaPickingFlow) : () -> Unit {
    override fun invoke() {
        // Nothing is cached, so calling invoke twice starts two separate uploads of the same
        // photo.
        EditorUploader(activity, listOf(photo), resizingLogic, activity.projectId, flow, null).startUploads()
    }
}
