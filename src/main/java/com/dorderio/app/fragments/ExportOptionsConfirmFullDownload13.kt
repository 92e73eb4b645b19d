/*
 * Dialog button callback that does nothing with the press it receives.
 */
package com.dorderio.app.fragments

import android.content.DialogInterface

object ExportOptionsConfirmFullDownload13 : Function1<DialogInterface, Unit> {
  override fun invoke(dialog: DialogInterface) {
    // Do nothing
  }
}
