/*
 * Fills an empty recycler from savedItems, then hides the placeholder, updates the empty state,
 * pushes the cached adapter items and finishes the refresh.
 */
package com.dorderio.core.base.recycler

import androidx.core.view.isVisible
import com.dorderio.core.util.ioDispatcher as backgroundDispatcher
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.withLock

internal suspend fun <T> Recycler<T>.setItemsFromSaved() {
    run {
        if (items.isEmpty()) {
            // With no saved items only the restore block is skipped; the rest still runs.
            val saved = savedItems ?: return@run

            // Checked again under the lock, the items may have been filled meanwhile
            val filled = loadLock.withLock {
                val empty = items.isEmpty()
                if (empty) {
                    items.clear()
                    items.addAll(saved)
                }
                empty
            }
            if (filled) {
                setRefreshing()
            }
        }
    }

    placeholderView?.isVisible = false
    setEmptyState()

    // cachedItems is read on the background dispatcher before setItems gets it.
    setItems(withContext(backgroundDispatcher()) { cachedItems() })

    onRefreshFinished()
}
