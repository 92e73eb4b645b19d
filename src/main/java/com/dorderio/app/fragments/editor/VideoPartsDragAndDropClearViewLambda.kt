/*
 * When invoked, passes the captured position to the drag helper's parts list as its selected part;
 * the position may be null.
 */
package com.dorderio.app.fragments.editor

import androidx.recyclerview.widget.RecyclerView
import kotlin.jvm.internal.Ref

internal class VideoPartsDragAndDropClearViewLambda(
  val selectPosition: Int?,
  val drag: VideoParts.DragAndDrop,
  val recyclerView: RecyclerView,
  val viewHolder: RecyclerView.ViewHolder,
  val animate: Ref.BooleanRef
) : () -> Unit {
  override fun invoke() {
    drag.parts.selectPart(selectPosition)
  }
}
