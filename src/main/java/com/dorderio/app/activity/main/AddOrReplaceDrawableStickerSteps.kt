package com.dorderio.app.activity.main

import com.dorderio.app.widget.stickerView.DrawableSticker
import com.dorderio.app.widget.stickerView.Sticker
import com.dorderio.app.widget.stickerView.StickerView
import com.dorderio.flyers.R

/*
 * The UI steps of [AddOrReplaceDrawableStickerCallback], run on the editor's main thread.
 */

/** Adds the new [sticker] to the editor's sticker view */
internal class AddStickerToView(private val sticker: Sticker) : (StickerViewEditorActivity) -> Unit {
    override fun invoke(activity: StickerViewEditorActivity) {
        activity.findViewById<StickerView>(R.id.stickerView).addSticker(sticker)
    }
}

/**
 * Gives the replaced sticker of [outer] back the type it had ([previousType]) once its image was
 * swapped, and redraws it.
 */
internal class RevertReplacedType(
    private val outer: AddOrReplaceDrawableStickerCallback,
    private val previousType: DrawableSticker.Type
) : (StickerViewEditorActivity) -> Unit {
    override fun invoke(activity: StickerViewEditorActivity) {
        outer.stickerToReplace?.type = previousType
        activity.findViewById<StickerView>(R.id.stickerView).invalidate()
    }
}

/** Ends the download of [outer] ([StickerViewEditorActivity.onDownloadFinished]) */
internal class ClearDownloadCallback(private val outer: AddOrReplaceDrawableStickerCallback) : (StickerViewEditorActivity) -> Unit {
    override fun invoke(activity: StickerViewEditorActivity) {
        activity.onDownloadFinished(outer.downloadId.element)
    }
}
