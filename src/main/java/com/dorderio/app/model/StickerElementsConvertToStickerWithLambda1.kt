/*
 * Finishes a loaded sticker by copying an EditorElement's id, opacity, lock, flip, timing and
 * transform onto it, then hands it to the callback. StickerElementsConvertToStickerWithLambda211
 * calls it as the final step of the typeface chain. The canvas target comes from staticTarget or,
 * failing that, from the object the async context references.
 */
package com.dorderio.app.model

import android.content.Context
import android.graphics.Rect
import org.jetbrains.anko.AnkoAsyncContext as AsyncContext
import com.dorderio.app.widget.stickerView.DrawableSticker
import com.dorderio.app.model.StickerCanvas
import kotlin.jvm.internal.Lambda
import kotlin.math.roundToInt
import com.dorderio.app.widget.stickerView.Sticker
import stickers.TextSticker

class StickerElementsConvertToStickerWithLambda1(val staticTarget: StickerCanvas.Target?, val element: EditorElement, val callback: (AsyncContext<Context>, Sticker?)->Unit) : Lambda<Unit>(2), (AsyncContext<Context>, Sticker?)->Unit {
  override fun invoke(complete: AsyncContext<Context>, sticker: Sticker?) {
    if (sticker != null) {
      // With no static target and a cleared or non-Target reference, this returns before the
      // callback runs, so the caller never hears back for this element.
      val target = staticTarget ?: complete.ref.get() as? StickerCanvas.Target ?: return
      sticker.id = element.id
      // Opacity is a fraction mapped to 0..255, so 0.5 gives 127.5, which rounds to 128.
      sticker.setAlpha((element.opacity * 255).roundToInt())
      sticker.isLocked = element.locked
      sticker.isFlippedHorizontally = element.flippedHorizontally
      sticker.isFlippedVertically = element.flippedVertically
      sticker.startTime = element.startTime
      sticker.endTime = element.endTime
      // setScale resets the matrix, so the flip, rotation and translation below are applied after
      // scaling, in that order.
      sticker.matrix.setScale(element.scale * target.baseScale, element.scale * target.baseScale)
      when (element.type) {
        ElementType.textSticker -> (sticker as TextSticker).refresh()
        else -> with(sticker as DrawableSticker) {
          // Crop edges are truncated to ints, and a null cropArea clears the crop.
          cropRect = element.cropArea?.run {
            Rect(left.toInt(), top.toInt(), right.toInt(), bottom.toInt())
          }
          invalidate(null, null)
        }
      }
      // Flip flags: 1 is horizontal, 2 is vertical
      if (sticker.isFlippedHorizontally || sticker.isFlippedVertically)
        // When both flags are set they combine to 3.
        sticker.flip((if (sticker.isFlippedHorizontally) 1 else 0) or (if (sticker.isFlippedVertically) 2 else 0))
      sticker.matrix.postRotate(element.rotation)
      // Position is scaled by the target's size, so x of 0.25 on an 800-wide target moves the
      // sticker 200 pixels; a null position throws.
      sticker.matrix.postTranslate(element.position!!.x * target.width, element.position!!.y * target.height)
    }
    // The callback also runs with null when no sticker was given, so a failed load still reaches
    // the caller.
    callback(complete, sticker)
  }
}
