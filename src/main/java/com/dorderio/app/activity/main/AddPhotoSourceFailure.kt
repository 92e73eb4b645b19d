/*
 * Failure handler for the image JavaScript call: it removes the upload id from activeFunctions,
 * refreshes mode and toolbar only if the id was present, then reports the error.
 */
package com.dorderio.app.activity.main

internal class AddPhotoSourceFailure(
  private val source: AddPhotoToCanvasSource,
  private val activity: DesignEditorActivity
) : (Throwable) -> Unit {
  override fun invoke(t: Throwable) {
    if (activity.activeFunctions?.remove(source.base64UploadId) == true) {
      activity.updateEditorMode()
      activity.updateToolbarButtons()
    }

    activity.reportError(t)
  }
}
