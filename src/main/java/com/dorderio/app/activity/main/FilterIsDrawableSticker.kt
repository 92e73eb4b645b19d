/*
 * A predicate that keeps only values that are DrawableSticker instances.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.widget.stickerView.DrawableSticker

internal object FilterIsDrawableSticker : (Any?) -> Boolean {
    override fun invoke(it: Any?): Boolean = it is DrawableSticker
}
