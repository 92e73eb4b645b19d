/*
 * Once the typeface loads, runs the sticker build asynchronously on the object the async context
 * still holds; if that reference is cleared, nothing further runs.
 */
package com.dorderio.app.model

import android.graphics.Typeface
import com.dorderio.core.util.doAsync as runAsync
import kotlin.jvm.internal.Lambda

class StickerElementsConvertToStickerWithLambda21(val outer: StickerElementsConvertToStickerWithLambda2) : Lambda<Unit>(1), (Typeface) -> Unit {
  override fun invoke(typeface: Typeface) {
    outer.withReceiver.ref.get()?.runAsync(StickerElementsConvertToStickerWithLambda211(this, typeface))
  }
}
