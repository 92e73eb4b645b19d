/*
 * Pads a list by the left inset in left-to-right layouts or by the right inset in right-to-left
 * ones, plus the bottom inset; other sides get zero.
 */
package com.dorderio.app.fragments.editor

import android.view.View
import androidx.core.view.WindowInsetsCompat

class ListPaddingInsetsListener(private val isRtl: Boolean): (View, WindowInsetsCompat) -> Unit {
  override fun invoke(view: View, windowInsets: WindowInsetsCompat) {
    view.setPadding(
      if (isRtl)
        0
      else
        windowInsets.systemWindowInsetLeft,
      0,
      if (isRtl)
        windowInsets.systemWindowInsetRight
      else
        0,
      windowInsets.systemWindowInsetBottom
    )
  }
}
