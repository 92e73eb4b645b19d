package com.dorderio.app.activity.main

import com.dorderio.app.widget.stickerView.DrawableSticker
import kotlin.jvm.internal.Ref

/**
 * What the last steps of adding or replacing a drawable sticker work with: the id its download
 * is tracked under ([downloadId], shared, since it becomes the new sticker's id), the sticker
 * being replaced (null when one is added) and whether the replacement goes into the history.
 */
internal class AddOrReplaceDrawableStickerState(
    val downloadId: Ref.ObjectRef<String>,
    val stickerToReplace: DrawableSticker?,
    val recordReplace: Boolean
)
