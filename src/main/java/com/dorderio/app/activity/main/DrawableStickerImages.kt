package com.dorderio.app.activity.main

import android.graphics.drawable.Drawable
import com.dorderio.app.widget.stickerView.DrawableSticker

/**
 * Puts [drawable] in place of the sticker's image. With [negateTransforms] the sticker keeps its
 * size on the design (the new image is scaled to the old one's, [DrawableSticker.setDrawable]);
 * otherwise it takes the new image's own size.
 */
fun DrawableSticker.setDrawable(drawable: Drawable, negateTransforms: Boolean): DrawableSticker {
    if (negateTransforms)
        return setDrawable(drawable, scaleYManually = false)
    drawable.alpha = opacity
    originalDrawable = drawable
    displayDrawable = drawable
    return invalidate<Any>(null, null)
}
