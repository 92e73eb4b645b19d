package com.dorderio.app.fragments.editor

import android.view.View
import com.dorderio.flyers.R
import ui.showcaseTarget as createShowcase
import ui.showShowcase

/**
 * Shows a cancelable, overlaid showcase on the given preview card that explains long press and
 * drag reordering, keyed by the prefsShowcasePageOrder resource.
 */
class ViewHolderShowcase(val holder: PageOrder.ViewHolder) : (View) -> Unit {
  override fun invoke(previewCard: View) {
    holder.order.showShowcase(
      previewCard.createShowcase(R.string.long_press_and_drag_a_design_to_change_the_page_order),
      R.string.prefsShowcasePageOrder,
      cancelable = true,
      overlay = true
    )
  }
}
