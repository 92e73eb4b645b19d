/*
 * Loads the typeface named by the element's text settings, passing the missing-font value along,
 * and hands the result to StickerElementsConvertToStickerWithLambda21. Its fields carry the async
 * context, the completion step and the element through the later steps.
 */
package com.dorderio.app.model

import android.content.Context
import org.jetbrains.anko.AnkoAsyncContext as AsyncContext
import com.dorderio.app.utilities.Fonts
import com.dorderio.app.model.StickerCanvas
import kotlin.jvm.internal.Lambda
import com.dorderio.app.widget.stickerView.Sticker

class StickerElementsConvertToStickerWithLambda2(val withReceiver: AsyncContext<Context>, val complete: StickerElementsConvertToStickerWithLambda1, val staticTarget: StickerCanvas.Target?, val element: EditorElement, val callback: (AsyncContext<Context>, Sticker?)->Unit) : Lambda<Unit>(1), (Context) -> Unit {
  override fun invoke(context: Context) {
    Fonts.loadTypeface(context, element.textSettings!!.font.selected, element.textSettings!!.font.missing, StickerElementsConvertToStickerWithLambda21(this))
  }
}
