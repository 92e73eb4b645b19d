/*
 * Click listener for one alignment option. It stores that option in selectedRef and retints every
 * option icon: the one whose container id equals alignment.viewId gets the on-background colour
 * and the rest iconInactive. It then aligns elements using the values in relativeRef and indexRef.
 * Because these are Ref holders, their contents are read at click time, not at construction.
 */
package com.dorderio.app.activity.main

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.dorderio.flyers.R
import kotlin.jvm.internal.Ref
import resources.color
import resources.onBackground as iOnBackground
import ui.tint

internal class AlignmentClickListener(
  private val alignment: DesignEditorActivity.Alignment,
  private val activity: DesignEditorActivity,
  private val group: ViewGroup,
  private val selectedRef: Ref.ObjectRef<DesignEditorActivity.Alignment?>,
  private val relativeRef: Ref.ObjectRef<DesignEditorActivity.AlignRelativeTo?>,
  private val indexRef: Ref.IntRef
) : View.OnClickListener {
  override fun onClick(view: View) {
    selectedRef.element = alignment

    with(group) {
      // Each child of group must be a ViewGroup whose first child is an ImageView, or the casts
      // throw.
      for (i in 0 until childCount)
        (getChildAt(i) as ViewGroup).run {
          (getChildAt(0) as ImageView).tint(
              if (id == alignment.viewId) activity.iOnBackground
              else activity.color(R.color.iconInactive)
          )
        }
    }

    // The relative-to value may be null here; it is passed through as stored.
    activity.alignElements(alignment, relativeRef.element, indexRef.element)
  }
}
