/*
 * Click handler that flips an FAQ item between expanded and collapsed, based on the answer view's
 * current visibility, and sets the matching icon.
 */
package com.dorderio.app.activity

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.dorderio.flyers.R

/**
 * Expands or collapses an FAQ item and swaps its add / remove icon.
 */
internal val faqToggleClickListener = View.OnClickListener { v ->
  val content = (v as ViewGroup).getChildAt(0) as ViewGroup
  val icon = content.getChildAt(0) as ImageView
  // Assumes the clicked view's first child holds the icon at index 0, the divider at 2 and the
  // answer at 3; index 1 is left alone.
  val divider = content.getChildAt(2)
  val answer = content.getChildAt(3)

  icon.setImageResource(if (answer.visibility == View.VISIBLE) {
    divider.visibility = View.GONE
    answer.visibility = View.GONE
    R.drawable.ic_add_24dp
  } else {
    divider.visibility = View.VISIBLE
    answer.visibility = View.VISIBLE
    R.drawable.ic_remove_24dp
  })
}
