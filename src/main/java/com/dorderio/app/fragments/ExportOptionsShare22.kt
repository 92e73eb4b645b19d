/*
 * Resize handler that opens the editor for the predefined size on the project at the first
 * selected page index plus one, then finishes the host activity if there is one.
 */
package com.dorderio.app.fragments

import android.content.DialogInterface
import extensions.lifecycleActivity

internal class ExportOptionsShare22(
    private val outer: ExportOptionsShare2
) : Function1<DialogInterface, Unit> {
    override fun invoke(dialog: DialogInterface) {
        outer.predefinedSize.openEditor(
            outer.exportOptions.lifecycleActivity,
            outer.exportOptions.project, outer.firstSelectedPageIndex + 1
        )
        outer.exportOptions.lifecycleActivity?.finish()
    }
}
