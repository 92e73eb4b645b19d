/*
 * Turns an ordinary click into a long click on the same view.
 */
package com.dorderio.app.fragments.editor

import android.view.View

object LongClickListener : View.OnClickListener {
  override fun onClick(view: View) {
    view.performLongClick()
  }
}
