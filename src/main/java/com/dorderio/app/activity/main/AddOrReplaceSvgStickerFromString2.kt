package com.dorderio.app.activity.main

import com.dorderio.app.widget.stickerView.DrawableSticker
import org.jetbrains.anko.AnkoAsyncContext

/**
 * The sticker that [StickerViewEditorActivity.addOrReplaceSvgStickerFromString] made from an SVG
 * text, while its colours are read ([SvgColorParser]) on the background task [asyncContext].
 */
internal class AddOrReplaceSvgStickerFromString2(
    val sticker: DrawableSticker,
    val asyncContext: AnkoAsyncContext<StickerViewEditorActivity>
)
