/*
 * Clears the temporary-title flag, waits five seconds, then shows the section title if the holder
 * still shows this position, otherwise refreshes that item.
 */
package com.dorderio.app.fragments.create

import com.dorderio.app.model.HomeSection
import kotlinx.coroutines.delay

internal suspend fun HomeSection.updateTitle(
    position: Int,
    holder: TemplatesOverview.TemplateSectionViewHolder,
    overview: TemplatesOverview
) {
    showsTemporaryTitle = false
    delay(5000L)
    if (position == holder.itemPosition())
        holder.titleViewOf.text = title
    else
        overview.refreshItem(position)
}
