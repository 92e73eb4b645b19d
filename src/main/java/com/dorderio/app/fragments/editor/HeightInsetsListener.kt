/*
 * Sizes a view to a 48dp bar plus the bottom system inset, and pads its bottom by that inset so
 * the bar content sits above it.
 */
package com.dorderio.app.fragments.editor

import android.view.View
import androidx.core.view.WindowInsetsCompat
import resources.dp

object HeightInsetsListener : (View, WindowInsetsCompat) -> Unit {
  override fun invoke(view: View, ins: WindowInsetsCompat) {
    val barHeight = 48.dp

    view.layoutParams?.run {
      height = ins.systemWindowInsetBottom + barHeight
    }
    view.setPadding(
      0,
      0,
      0,
      ins.systemWindowInsetBottom
    )
  }
}
