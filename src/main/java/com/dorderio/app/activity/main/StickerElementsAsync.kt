package com.dorderio.app.activity.main

import android.app.Activity
import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.StickerCanvas
import com.dorderio.app.model.StickerElements
import org.jetbrains.anko.AnkoAsyncContext

/**
 * [StickerElements.addSticker] from a background task ([context]) started on an editor: the sticker
 * goes on that editor if it is still there, and nothing happens once it is gone.
 */
fun <A> StickerElements.addSticker(context: AnkoAsyncContext<A>, element: EditorElement, callback: () -> Unit) where A : Activity, A : StickerCanvas.Target {
    context.weakRef.get()?.let { addSticker(it, element, callback) }
}
