/*
 * Dialog button callback that opens the feedback form as a feature request from the activity of
 * exportOptions. The `?.` call skips it when that activity is null.
 */
package com.dorderio.app.fragments

import android.content.DialogInterface
import com.dorderio.app.utilities.Support
import com.dorderio.app.utilities.showFeedbackForm
import extensions.lifecycleActivity

class ExportOptionsConfirmFullDownload12(
  private val outer: ExportOptionsConfirmFullDownload1
) : Function1<DialogInterface, Unit> {
  override fun invoke(dialog: DialogInterface) {
    outer.exportOptions.lifecycleActivity?.showFeedbackForm(Support.FEATURE_REQUEST)
  }
}
