/*
 * When svOptions is null, pads the options view on its end side only, using the left inset for
 * right-to-left and the right inset otherwise; when svOptions exists, all padding is zero.
 */
package com.dorderio.app.fragments.editor

import android.view.View
import androidx.core.view.WindowInsetsCompat

class OptionsPaddingInsetsListener(
  private val svOptions: View?,
  private val isRtl: Boolean
) : (View, WindowInsetsCompat) -> Unit {
  override fun invoke(view: View, windowInsets: WindowInsetsCompat) {
    view.setPadding(
      if (svOptions == null)
        if (isRtl) windowInsets.systemWindowInsetLeft else 0
      else
        0,
      0,
      if (svOptions == null)
        if (isRtl) 0 else windowInsets.systemWindowInsetRight
      else
        0,
      0
    )
  }
}
