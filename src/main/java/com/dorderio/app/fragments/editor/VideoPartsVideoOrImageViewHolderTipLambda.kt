/*
 * Shows the long-press-and-drag reorder showcase on the given view, tied to the order showcase
 * preference, cancelable and with its target tinted.
 */
package com.dorderio.app.fragments.editor

import android.view.View
import com.dorderio.flyers.R
import ui.showShowcase
import ui.showcaseTarget

internal class VideoPartsVideoOrImageViewHolderTipLambda(val holder: VideoParts.VideoOrImageViewHolder) : (View) -> Unit {
  override fun invoke(view: View) {
    holder.parts.showShowcase(
      view.showcaseTarget(R.string.long_press_and_drag_a_segment_to_change_the_order),
      R.string.prefsShowcaseVideoOrder,
      cancelable = true,
      tintTarget = true
    )
  }
}
