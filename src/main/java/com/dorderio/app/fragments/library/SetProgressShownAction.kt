/*
 * Delayed show of the progress view: it fades in only if progress is still wanted and the fragment
 * is alive when this runs.
 */
package com.dorderio.app.fragments.library

import com.dorderio.core.base.fadeIn
import com.dorderio.core.util.setProgressVisibility
import f0.FragmentUtils

class SetProgressShownAction(private val holder: BrandKitElementsWithPlaceholders.FieldsViewHolder) : () -> Unit {
    override fun invoke() {
        if (holder.progressShown && FragmentUtils.isAlive(holder.placeholders)) {
            holder.progressView.fadeIn()
            holder.progressView.setProgressVisibility(0)
        }
    }
}
