/*
 * Function object mapping a Sticker to its Media, giving null unless the sticker is a
 * DrawableSticker.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.Media
import com.dorderio.app.widget.stickerView.DrawableSticker
import com.dorderio.app.widget.stickerView.Sticker

object ShoppingCartMediaSelector : (Sticker) -> Media? {
    override fun invoke(p1: Sticker) = (p1 as? DrawableSticker)?.media
}
