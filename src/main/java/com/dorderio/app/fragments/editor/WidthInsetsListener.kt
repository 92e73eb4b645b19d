/*
 * Widens a side bar to 48dp plus the horizontal inset, then pads its end side and bottom: the left
 * inset in right-to-left layouts, the right inset otherwise.
 */
package com.dorderio.app.fragments.editor

import android.view.View
import androidx.core.view.WindowInsetsCompat
import resources.dp
import ui.horizontalInset

class WidthInsetsListener(private val isRtl: Boolean): (View, WindowInsetsCompat) -> Unit {
  override fun invoke(view: View, windowInsets: WindowInsetsCompat) {
    val barWidth = 48.dp

    view.layoutParams?.run {
      width = barWidth + windowInsets.horizontalInset
    }
    view.setPadding(
      if (isRtl) windowInsets.systemWindowInsetLeft else 0,
      0,
      if (isRtl) 0 else windowInsets.systemWindowInsetRight,
      windowInsets.systemWindowInsetBottom
    )
  }
}
