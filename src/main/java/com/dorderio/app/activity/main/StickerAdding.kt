package com.dorderio.app.activity.main

import com.dorderio.app.model.Media
import com.dorderio.app.widget.stickerView.DrawableSticker

/**
 * Adds [media] as a sticker of [type], or puts it in place of the sticker being replaced
 * ([StickerViewEditorActivity.addOrReplaceDrawableSticker]).
 */
fun StickerViewEditorActivity.addStickerFromMedia(media: Media, type: DrawableSticker.Type) =
    addOrReplaceDrawableSticker(media, type)
