/*
 * Clears a failed photo upload's marker from the active functions and reports the error.
 */
package com.dorderio.app.activity.main

class AddPhotoErrorCallback(private val parent: AddPhotoToCanvasStep, private val activity: DesignEditorActivity) : (Throwable) -> Unit {
    override fun invoke(e: Throwable) {
        // Editor mode and toolbar are refreshed only when the marker was still registered.
        if (activity.activeFunctions.remove(parent.parent.base64UploadId)) {
            activity.updateEditorMode()
            activity.updateToolbarButtons()
        }

        activity.reportError(e)
    }
}
