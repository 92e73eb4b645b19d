/*
 * Pads a view left and right by the matching system insets and clears its top and bottom padding.
 */
package com.dorderio.app.fragments.editor

import android.view.View
import androidx.core.view.WindowInsetsCompat

object PaddingInsetsListener : (View, WindowInsetsCompat) -> Unit {
  override fun invoke(view: View, windowInsets: WindowInsetsCompat) {
    view.setPadding(
      windowInsets.systemWindowInsetLeft,
      0,
      windowInsets.systemWindowInsetRight,
      0)
  }
}
