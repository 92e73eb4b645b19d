/*
 * Delayed step that shows the reorder showcase once, only if the flag is still set, the holder
 * keeps its position, the item is visible and the fragment is showing.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.flyers.R
import extensions.isShowing as isShowingFragment
import ui.showShowcase
import ui.showcaseTarget

internal class VideoPartsVideoOrImageViewHolderBindShowcaseLambda(
  val bind: VideoPartsVideoOrImageViewHolderBindLambda
) : () -> Unit {
  override fun invoke() {
    val holder = bind.holder

    if (holder.parts.showcaseShown && bind.position == holder.position /* This could change after delay */) {
      // Each bound takes the larger of its vertical and horizontal value, e.g. top 3 and left -1
      // give 3.
      val top = holder.parts.visibleTop().coerceAtLeast(holder.parts.visibleLeft())
      val bottom = holder.parts.visibleBottom().coerceAtLeast(holder.parts.visibleRight())
      val idx = bind.holder.parts.itemIndexOf(bind.position)

      if (top <= idx && bottom >= idx && holder.parts.isShowingFragment) {
        // Cleared before showing, so later binds do not show it again.
        holder.parts.showcaseShown = false

        holder.parts.showShowcase(
          holder.parts.rootView.showcaseTarget(R.string.long_press_and_drag_a_segment_to_change_the_order),
          R.string.prefsShowcaseVideoOrder,
          cancelable = true,
          tintTarget = true
        )
      }
    }
  }
}
