package com.dorderio.app.fragments

import com.dorderio.app.network.Format
import com.dorderio.flyers.R
import dialog.DialogBuilder

/**
 * The buttons of the warning before an imported PDF is converted to a document (its layout may
 * not survive): download anyway ([ExportOptionsConfirmFullDownload11], with the choices kept
 * here), ask for a better conversion ([ExportOptionsConfirmFullDownload12]) or cancel.
 */
class ExportOptionsConfirmFullDownload1(
    val exportOptions: ExportOptions,
    val format: Format,
    val highQuality: Boolean,
    val transparentBackground: Boolean,
    val split: Boolean,
    val shrink: Boolean,
    val shareToPackage: String?,
    val multipleImagesAsZip: Boolean
) : (DialogBuilder) -> Unit {

    override fun invoke(builder: DialogBuilder) {
        builder.positiveButton(R.string.action_continue, ExportOptionsConfirmFullDownload11(this))
        builder.neutralButton(R.string.request_a_feature, ExportOptionsConfirmFullDownload12(this))
        builder.negativeButton(android.R.string.cancel, ExportOptionsConfirmFullDownload13)
    }
}
