/*
 * Swaps in the given items under loadLock and stops loading, then notifies the adapter and applies
 * any pending scroll.
 */
package com.dorderio.core.base.recycler

import resources.dp as dpToPx
import kotlinx.coroutines.sync.withLock

private suspend fun <T> Recycler<T>.setItemsLocked(items: Collection<T>) {
    loadLock.withLock {
        setLoading(false)
        this.items.apply {
            clear()
            addAll(items)
        }
    }
    notifyDataSetChanged(true)

    // -1 marks no pending scroll, and it is reset after one use.
    if (scrollPosition > -1 && !isDestroyed) {
        scrollToPosition(scrollPosition, 16.dpToPx)
        scrollPosition = -1
    }
}
