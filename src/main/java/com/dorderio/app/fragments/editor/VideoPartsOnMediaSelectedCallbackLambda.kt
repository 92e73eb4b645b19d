/*
 * Predicate that matches a part equal to the owning callback's current item.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.app.model.VideoPart

internal class VideoPartsOnMediaSelectedCallbackLambda(
  val owner: VideoParts.OnMediaSelectedCallbackLambda
) : (VideoPart) -> Boolean {
  override fun invoke(it: VideoPart) = it == owner.currentItem
}
