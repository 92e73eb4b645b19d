/*
 * Dialog setup for sharing to an app, with three buttons that each receive this object. Continue
 * shares through ExportOptionsShare21, and Resize opens the size editor through
 * ExportOptionsShare22. Cancel uses a handler that does nothing. The fields are public because
 * those handlers read them directly.
 */
package com.dorderio.app.fragments

import dialog.DialogBuilder
import com.dorderio.app.network.DownloadProjectService
import com.dorderio.app.network.Format
import com.dorderio.flyers.R

class ExportOptionsShare2(
    val exportOptions: ExportOptions,
    val item: ExportOptions.Item,
    val packageName: String,
    val supportedFormats: Array<Format>,
    val predefinedSize: DownloadProjectService.PageSpec,
    val firstSelectedPageIndex: Int
) : Function1<DialogBuilder, Unit> {
    override fun invoke(it: DialogBuilder) {
        it.positiveButton(
            R.string.action_continue,
            ExportOptionsShare21(this)
        )
        it.neutralButton(
            R.string.resize,
            ExportOptionsShare22(
                this
            )
        )
        it.negativeButton(
            android.R.string.cancel,
            ExportOptionsShare23
        )
    }
}
