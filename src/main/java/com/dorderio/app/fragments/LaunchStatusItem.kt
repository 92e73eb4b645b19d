/*
 * Restarts a conversion from a saved import status by starting one of two services with the status
 * item and a format index. The format string is looked up by name in an enum and sent as its
 * ordinal, so reordering that enum changes the index sent.
 */
package com.dorderio.app.fragments

import android.app.Activity
import com.dorderio.app.network.ConvertToPdfService
import com.dorderio.app.network.PdfConvertService
import com.dorderio.core.util.startServiceCompat
import com.dorderio.app.model.PdfImportStatus
import org.jetbrains.anko.intentFor

class LaunchStatusItem(
    private val conversionToPdf: Boolean,
    private val status: PdfImportStatus
) : (Activity) -> Unit {

    override fun invoke(activity: Activity) {
        // When true, the name must match a ConvertToPdfService.Format constant. When false, it
        // must match a PdfConvertService.Action constant. A null format or an unknown name throws.
        if (conversionToPdf) {
            activity.startServiceCompat(
                activity.intentFor<ConvertToPdfService>(
                    "index" to ConvertToPdfService.Format.valueOf(status.format!!).ordinal,
                    "item" to status.item
                ).setData(null)
            )
        } else {
            activity.startServiceCompat(
                activity.intentFor<PdfConvertService>(
                    "index" to PdfConvertService.Action.valueOf(status.format!!).ordinal,
                    "item" to status.item
                ).setData(null)
            )
        }
    }
}
