package com.dorderio.app.fragments.create

import com.dorderio.app.model.TemplatePlaceholder
import com.dorderio.core.base.recycler.ItemViewHolder
import java.net.HttpURLConnection

/**
 * Clears [item] and updates [position] unless the original responded with status 200. Always returns false.
 */
internal fun TemplatePlaceholderFiller.clearIfOriginalNotAccessible(item: TemplatePlaceholder, position: Int): suspend (ItemViewHolder<TemplatePlaceholder>, HttpURLConnection?, Int?) -> Boolean = { _, _, responseCode ->
    if (responseCode == null || responseCode != 200) {
        // A null response code is handled like any non-200 status, including other 2xx codes.
        item.clear()
        // Refreshes the row so the cleared item is shown.
        updateItem(position)
    }
    false
}
