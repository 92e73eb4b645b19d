/*
 * Predicate selecting editor elements whose id equals the captured sticker's id.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.EditorElement
import com.dorderio.app.widget.stickerView.Sticker

internal class StickerIdFilter(private val sticker: Sticker) : (EditorElement) -> Boolean {
    override fun invoke(element: EditorElement) = element.id == sticker.id
}
