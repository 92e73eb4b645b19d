/*
 * Applies left and right system insets as horizontal padding to a view, and resets its top and
 * bottom padding to zero.
 */
package com.dorderio.app.fragments.editor

import android.view.View
import androidx.core.view.WindowInsetsCompat

object PaddingInsetsListenerTwo : (View, WindowInsetsCompat) -> Unit {
  override fun invoke(view: View, windowInsets: WindowInsetsCompat) {
    view.setPadding(
      windowInsets.systemWindowInsetLeft,
      0,
      windowInsets.systemWindowInsetRight,
      0
    )
  }
}
