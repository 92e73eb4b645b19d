/*
 * Handles a failed external SVG sticker request by showing the request-processing error toast,
 * then calling onDownloadFinished with the given download id.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.utilities.toastRequestProcessingError as showRequestProcessingError
import org.jetbrains.anko.AnkoAsyncContext

class AddOrReplaceExternalSvgStickerCallback(private val downloadId: String, private val asyncContext: AnkoAsyncContext<StickerViewEditorActivity>) : (StickerViewEditorActivity) -> Unit {
    override fun invoke(activity: StickerViewEditorActivity) {
        activity.showRequestProcessingError()
        activity.onDownloadFinished(downloadId)
    }
}
