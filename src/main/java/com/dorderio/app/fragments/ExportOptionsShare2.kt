package com.dorderio.app.fragments

import dialog.DialogBuilder as a_2
import dialog.b
import dialog.d
import dialog.e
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
) : Function1<a_2, Unit> {
    /**
     * Offers three choices: continue shares with the stored formats, resize opens the editor and
     * finishes the activity, and cancel does nothing.
     */
    override fun invoke(it: a_2) {
        it.b(
            R.string.action_continue,
            ExportOptionsShare21(this)
        )
        it.d(
            R.string.resize,
            ExportOptionsShare22(
                this
            )
        )
        it.e(
            android.R.string.cancel,
            ExportOptionsShare23
        )
    }
}
