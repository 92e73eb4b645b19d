/*
 * Continue handler that shares to the chosen package using the item's title, multiple flag and
 * supported formats. A null title throws.
 */
package com.dorderio.app.fragments

import android.content.DialogInterface

class ExportOptionsShare21(
  private val outer: ExportOptionsShare2,
) : Function1<DialogInterface, Unit> {
  override fun invoke(dialog: DialogInterface) {
    outer.exportOptions.shareToApp(
        outer.item.title!!, outer.packageName,
        outer.item.multiple, outer.supportedFormats
    )
  }
}
