package com.dorderio.app.activity.main

import android.graphics.drawable.Drawable
import com.dorderio.app.model.Media
import com.dorderio.app.widget.stickerView.DrawableSticker
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

/**
 * Puts [drawable] (of [media], shown as [type]) into the sticker that [outer] replaces, off the
 * main thread; then, on it, the replacement is recorded and selected again when its type changed
 * ([ReplaceStickerOriginalTypeUi]) and the download ends ([ReplaceStickerInvalidateUi]). With no
 * sticker to replace, or once the activity is gone, nothing happens.
 */
internal class ReplaceStickerAsync(
    val outer: AddOrReplaceDrawableStickerState,
    private val drawable: Drawable,
    private val media: Media,
    private val type: DrawableSticker.Type
) : (AnkoAsyncContext<StickerViewEditorActivity>) -> Unit {
    override fun invoke(ac: AnkoAsyncContext<StickerViewEditorActivity>) {
        val sticker = outer.stickerToReplace ?: return
        val activity = ac.weakRef.get() ?: return

        // Captured before replaceDrawable, so the UI step can detect a type change.
        val originalType = sticker.type

        if (outer.recordReplace)
            activity.updateSelectedElement(sticker)

        sticker.replaceDrawable(drawable, media, type)

        ac.uiThread(ReplaceStickerOriginalTypeUi(this, originalType))
        ac.uiThread(ReplaceStickerInvalidateUi(this))
    }
}
