/*
 * Copies the element's fillColor, strokeColor and strokeWidth onto the sticker's cachedSvg,
 * cachedUrl and cachedScale, ignores the async context and always returns false.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.EditorElement
import com.dorderio.app.widget.stickerView.DrawableSticker
import org.jetbrains.anko.AnkoAsyncContext as AsyncContext

internal class StickerElementUpdate(private val element: EditorElement) : (DrawableSticker, AsyncContext<*>) -> Boolean {
    override fun invoke(sticker: DrawableSticker, asyncContext: AsyncContext<*>): Boolean {
        sticker.cachedSvg = element.fillColor
        sticker.cachedUrl = element.strokeColor
        sticker.cachedScale = element.strokeWidth
        return false
    }
}
