/*
 * Updates the progress dialog with the long-wait and processing string resources.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.flyers.R

internal class VideoPartsOnMediaSelectedWaitLambda(
  val parts: VideoParts
) : () -> Unit {
  override fun invoke() {
    parts.updateProgressDialog(R.string.this_may_take_a_while, R.string.processing)
  }
}
