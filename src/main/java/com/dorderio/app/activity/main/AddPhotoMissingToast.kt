/*
 * Shows the missing-file toast on the activity; AddPhotoToCanvas posts the one shared instance
 * when the resized photo file is absent.
 */
package com.dorderio.app.activity.main

import com.dorderio.core.util.iToast as toast
import com.dorderio.flyers.R

internal class AddPhotoMissingToast : (DesignEditorActivity) -> Unit {
  override fun invoke(activity: DesignEditorActivity) {
    activity.toast(R.string.the_selected_file_seems_to_be_missing)
  }

  companion object {
    val instance = AddPhotoMissingToast()
  }
}
