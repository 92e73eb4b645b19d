/*
 * Builds a TextSticker from the element's text settings, text and fill color, applies the loaded
 * typeface, and passes the sticker to the completion step, which positions it.
 */
package com.dorderio.app.model

import android.content.Context
import android.graphics.Typeface
import org.jetbrains.anko.AnkoAsyncContext as AsyncContext
import kotlin.jvm.internal.Lambda
import kotlin.math.roundToInt
import stickers.TextSticker

class StickerElementsConvertToStickerWithLambda211(val outer: StickerElementsConvertToStickerWithLambda21, val typeface: Typeface) : Lambda<Unit>(1), (AsyncContext<Context>) -> Unit {
  override fun invoke(`this`: AsyncContext<Context>) {
    // The element's stored size is used only when there is no static target, rounded to whole
    // pixels, so a width of 99.5 becomes 100.
    val sticker = if (outer.outer.staticTarget == null) {
      TextSticker(
        outer.outer.element.textSettings!!,
        outer.outer.element.text!!,
        outer.outer.element.fillColor!!,
        outer.outer.element.size!!.width.roundToInt(),
        outer.outer.element.size!!.height.roundToInt()
      )
    } else {
      TextSticker(outer.outer.element.textSettings!!, outer.outer.element.text!!, outer.outer.element.fillColor!!)
    }.apply {
      setTypeface(typeface)
    }

    outer.outer.complete(`this`, sticker)
  }
}
