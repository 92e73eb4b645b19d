/*
 * Sizes a template cell to fit its recycler view at the format's cell size, and never lets it drop
 * below a minimum height.
 */
package com.dorderio.app.fragments

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.app.model.Size
import com.dorderio.app.utilities.calcAspectFitSizeInsideRecyclerItem
import resources.dp
import com.dorderio.app.model.CachedAccount

class SetRightCellSizeAction(
  private val templates: Templates,
  private val cellView: View,
  private val format: CachedAccount?,
  private val knownSize: Size,
  private val minHeight: Int
) : (RecyclerView) -> Unit {

  override fun invoke(view: RecyclerView) {
    // Passes heightOffset as paddingTop minus the view's height, for example 16 - 800 = -784,
    // together with a 10 dp vertical margin.
    cellView.layoutParams.height = templates.calcAspectFitSizeInsideRecyclerItem(
      templates.getCellSize(format, knownSize),
      view,
      vMarginDp = dp(10),
      heightOffset = view.paddingTop - view.height
    ).height.toInt()

    // For example, a computed 120 with minHeight 200 becomes 200.
    if (cellView.layoutParams.height < minHeight)
      cellView.layoutParams.height = minHeight

    // This is needed because layoutParams was changed in place, which does not trigger a new
    // layout by itself.
    cellView.requestLayout()
  }
}
