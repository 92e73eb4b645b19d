/*
 * Refreshes layer state, then toolbar buttons; AddPhotoToCanvas posts it right after registering a
 * base64 upload id.
 */
package com.dorderio.app.activity.main

internal class AddPhotoRefresh : (DesignEditorActivity) -> Unit {
  override fun invoke(activity: DesignEditorActivity) {
    activity.updateLayersState()
    activity.updateToolbarButtons()
  }

  companion object {
    val instance = AddPhotoRefresh()
  }
}
