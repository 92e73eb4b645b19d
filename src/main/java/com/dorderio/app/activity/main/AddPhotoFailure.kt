/*
 * Runs on the UI thread after adding a photo fails; it refreshes editor mode and toolbar only when
 * the upload id was removed, and always reports the error.
 */
package com.dorderio.app.activity.main

internal class AddPhotoFailure(private val removed: Boolean, private val t: Throwable) : (DesignEditorActivity) -> Unit {
  override fun invoke(activity: DesignEditorActivity) {
    if (removed) {
      activity.updateEditorMode()
      activity.updateToolbarButtons()
    }

    activity.reportError(t)
  }
}
