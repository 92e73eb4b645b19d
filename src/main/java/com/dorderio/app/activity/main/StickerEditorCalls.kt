package com.dorderio.app.activity.main

import com.dorderio.app.model.BrandKitText
import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.Media
import com.dorderio.app.utilities.toastUnexpectedError
import com.dorderio.app.widget.stickerView.DrawableSticker
import com.dorderio.app.widget.stickerView.Sticker
import org.jetbrains.anko.AnkoAsyncContext
import java.io.File
import java.util.Locale

/*
 * What the sticker editor's loading steps call on it under their own names.
 */

/** The element that stands for [sticker] when it is selected ([StickerViewEditorActivity.createSelectableElement]) */
fun StickerViewEditorActivity.toSelectableElement(sticker: Sticker): EditorElement = createSelectableElement(sticker)

/** Records the replacement of [sticker]'s image for undo ([StickerViewEditorActivity.recordStickerUpdate]) */
fun StickerViewEditorActivity.recordReplace(sticker: Sticker) = recordStickerUpdate(sticker)

/** Draws [sticker] anew from its image and crop (at once, on this thread) */
fun StickerViewEditorActivity.refreshSticker(sticker: DrawableSticker) {
    sticker.invalidate<Any>(null, null)
}

/**
 * Adds [media] as a sticker of [type], or puts it in place of [stickerToReplace], from the file
 * kept for it ([StickerViewEditorActivity.addOrReplaceDrawableSticker]). Stickers show still
 * images, so an [animated] image shows its first frame.
 */
fun StickerViewEditorActivity.addOrReplaceSticker(
    media: Media,
    type: DrawableSticker.Type,
    animated: Boolean = false,
    stickerToReplace: DrawableSticker? = null
) = addOrReplaceDrawableSticker(media, type, false, stickerToReplace)

/** Downloads the SVG of [media] and adds it as a sticker ([StickerViewEditorActivity.addOrReplaceExternalSvgSticker]) */
fun StickerViewEditorActivity.downloadAndAddSvgSticker(
    media: Media,
    type: DrawableSticker.Type,
    downloadId: String,
    stickerToReplace: DrawableSticker? = null,
    file: File? = null,
    modify: ((DrawableSticker, AnkoAsyncContext<StickerViewEditorActivity>) -> Boolean)? = null
) = addOrReplaceExternalSvgSticker(media, type, downloadId, stickerToReplace, file, modify)

/**
 * The SVG of [media] kept in [file] couldn't be read: it is downloaded from its address instead;
 * without one, the download ends with an error message.
 */
fun StickerViewEditorActivity.addOrReplaceExternalSvgStickerFailed(
    file: File,
    media: Media,
    downloadId: String,
    type: DrawableSticker.Type,
    stickerToReplace: DrawableSticker?,
    modify: ((DrawableSticker, AnkoAsyncContext<*>) -> Boolean)?,
    recordReplace: Boolean
) {
    if (media.url != null) {
        addOrReplaceExternalSvgSticker(media, type, downloadId, stickerToReplace, null, modify, recordReplace)
    } else {
        toastUnexpectedError()
        onDownloadFinished(downloadId)
    }
}

/**
 * The colour of this brand kit text (its "color", kept as 0xBBGGRR) as a text sticker takes it
 * ("#RRGGBB"); null when it has none.
 */
val BrandKitText.taggedText: String?
    get() = color?.let { bgr -> String.format(Locale.US, "#%02X%02X%02X", bgr and 0xFF, (bgr shr 8) and 0xFF, (bgr shr 16) and 0xFF) }
