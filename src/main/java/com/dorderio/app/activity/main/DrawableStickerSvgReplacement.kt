package com.dorderio.app.activity.main

import com.dorderio.app.widget.stickerView.DrawableSticker
import com.dorderio.app.widget.stickerView.StickerView

/**
 * Rewrites the SVG of this sticker with [modifySvg] and redraws it in [view], keeping the new SVG in
 * its file ([DrawableSticker.modifySvg]); [onLoaded] gets the view and the new SVG on the UI thread.
 * Only an SVG sticker changes.
 */
fun DrawableSticker.replaceSvg(
    view: StickerView,
    onLoaded: ((StickerView, String) -> Unit)? = null,
    modifySvg: (String) -> String
) = this.modifySvg(view, false, onLoaded, modifySvg)
