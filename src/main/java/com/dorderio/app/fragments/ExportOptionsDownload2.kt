/*
 * Sets up one format button in the export bottom sheet and returns it, or returns null when the
 * button is hidden. The button is tagged for UI tests first. A supported format then gets a label
 * and a click handler, while an unsupported one hides both the button and the view at
 * hiddenViewId. The option flags are read from the Ref holders when the button is clicked, not
 * during setup, so toggles made afterwards are used.
 */
package com.dorderio.app.fragments

import android.view.View
import android.widget.TextView
import androidx.annotation.IdRes
import c0.f_2
import com.dorderio.app.network.Format
import com.dorderio.app.utilities.test.TestKey
import com.dorderio.app.utilities.test.export
import com.dorderio.core.util.dismissSafely
import com.google.android.material.bottomsheet.BottomSheetDialog
import kotlin.jvm.internal.Ref

class ExportOptionsDownload2(
  private val exportOptions: ExportOptions,
  private val dialog: BottomSheetDialog,
  private val shareToPackage: String?,
  private val supportedFormats: Array<Format>,
  private val multipleImagesAsZip: Boolean,
  private val buttonTextId: Int,
  private val highQuality: Ref.BooleanRef,
  private val transparentBackground: Ref.BooleanRef,
  private val split: Boolean,
  private val shrink: Ref.BooleanRef,
) : Function3<Int, Format, Int, View?> {
  override fun invoke(
    @IdRes viewId: Int, format: Format, @IdRes hiddenViewId: Int
  ): View? {
    // Throws if the sheet has no TextView with viewId.
    val view = dialog.findViewById<TextView>(viewId)!!
    // Tag the button for UI tests
    val testKey: TestKey = when (format) {
      // Each format maps to a share key when shareToPackage is set and to a download key
      // otherwise. For example, PNG with a package gives shareAsPng.
      Format.JPG -> if (shareToPackage != null) export.button.shareAsJpg else export.button.downloadAsJpg
      Format.PNG -> if (shareToPackage != null) export.button.shareAsPng else export.button.downloadAsPng
      Format.PDF -> if (shareToPackage != null) export.button.shareAsPdf else export.button.downloadAsPdf
      Format.DOC -> if (shareToPackage != null) export.button.shareAsDoc else export.button.downloadAsDoc
      Format.MP4 -> if (shareToPackage != null) export.button.shareAsMp4 else export.button.downloadAsMp4
    }
    testKey.set(view)

    return if (format in supportedFormats) {
      // Example: if JPG.isImage holds and multipleImagesAsZip is set, the name passed to f_2.y0
      // with buttonTextId is "JPG ZIP". Otherwise it is just "JPG".
      view.text = (if (format.isImage && multipleImagesAsZip) format.name + " ZIP" else format.name)
        .let { exportFormatName -> f_2.y0(buttonTextId, exportFormatName) }
      view.setOnClickListener {
        // The sheet is dismissed before any export starts.
        dialog.dismissSafely()
        // A DOC export of a raw PDF project goes through confirmFullDownload first. Every other
        // case downloads at once with the same arguments.
        if (
          exportOptions.project.isRawPdf && format == Format.DOC
        )
          exportOptions.confirmFullDownload(
            format, highQuality.element, transparentBackground.element,
            split, shrink.element, shareToPackage, multipleImagesAsZip
          )
        else
          exportOptions.download(
            format, highQuality.element, transparentBackground.element,
            split, shrink.element, shareToPackage, multipleImagesAsZip
          )
      }
      view
    } else {
      // The view at hiddenViewId is hidden too, so nothing tied to this unsupported format stays
      // visible.
      view.visibility = View.GONE
      dialog.findViewById<View>(hiddenViewId)!!.visibility = View.GONE
      null
    }
  }
}
