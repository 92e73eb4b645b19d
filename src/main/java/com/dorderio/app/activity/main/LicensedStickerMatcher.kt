/*
 * Matches stickers by license: only a DrawableSticker's media licenseId is compared, and any other
 * sticker yields null, which matches only a null licenseId.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.Licenseable
import com.dorderio.app.widget.stickerView.DrawableSticker
import com.dorderio.app.widget.stickerView.Sticker

internal class LicensedStickerMatcher(private val licensedItem: Licenseable) : (Sticker) -> Boolean {
    override fun invoke(sticker: Sticker) = (sticker as? DrawableSticker)?.media?.licenseId == licensedItem.licenseId
}
