/*
 * Places the holder's timeline by setting its horizontal translation, computed from a zero offset
 * over the part's duration and scaled by the given view's width.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.app.model.getDuration
import android.view.View
import com.dorderio.app.model.VideoPart

internal class VideoPartsBaseViewHolderUpdateTimelineLambda(
  val holder: VideoParts.BaseViewHolder,
  val item: VideoPart
) : (View) -> Unit {
  override fun invoke(view: View) {
    holder.timelineView?.translationX = 0f / item.getDuration() * view.width
  }
}
