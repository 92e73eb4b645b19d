/*
 * Dialog button callback that replays a download, passing on the format and all six option values
 * captured by the owning ExportOptionsConfirmFullDownload1 in the same order.
 */
package com.dorderio.app.fragments

import android.content.DialogInterface

class ExportOptionsConfirmFullDownload11(
  private val outer: ExportOptionsConfirmFullDownload1
) : Function1<DialogInterface, Unit> {
  override fun invoke(dialog: DialogInterface) {
    outer.exportOptions.download(
      outer.format, outer.highQuality, outer.transparentBackground, outer.split, outer.shrink,
      outer.shareToPackage, outer.multipleImagesAsZip
    )
  }
}
