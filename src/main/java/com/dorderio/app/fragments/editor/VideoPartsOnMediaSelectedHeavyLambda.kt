/*
 * Handles heavy processing during media selection while the dialog and fragment are showing. The
 * first call sets the flag and a dismiss listener, and later calls update the dialog on the UI
 * thread.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.core.base.onUiThread as runOnUi
import extensions.isShowing as isShowingFragment
import kotlin.jvm.internal.Ref

internal class VideoPartsOnMediaSelectedHeavyLambda(
  val heavyProcessing: Ref.BooleanRef
) : (VideoParts, String) -> Boolean {
  override fun invoke(vp: VideoParts, displayTitle: String): Boolean {
    return if (vp.isDialogShowing &&vp.isShowingFragment) {
      if (!heavyProcessing.element) {
        heavyProcessing.element  = true

        vp.progressDialog?.setOnDismissListener(OnMediaSelectedDismissListener(this))
      } else {
        runOnUi(VideoPartsOnMediaSelectedWaitLambda(vp))
      }

      // Returns true only while both the dialog and the fragment are showing.
      true
    } else {
      false
    }
  }
}
