/*
 * Copies the recycler's placeholder list into its items under loadLock, then marks it refreshing
 * only if a copy happened.
 */
package com.dorderio.core.base.recycler

import com.dorderio.core.util.ioDispatcher as backgroundDispatcher
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.withLock

internal suspend fun <T> Recycler<T>.notifyPlaceholders(placeholders: List<T>?) {
    // When asyncPlaceholders gives null, the call returns with nothing changed.
    val items = withContext(backgroundDispatcher()) {
        asyncPlaceholders()
    } ?: return

    val replaced = loadLock.withLock {
        // For example, a non-empty list that is not loading more keeps its items.
        val replace = isEmpty() || placeholders != null && isLoadingMore()
        if (replace) {
            this.items.clear()
            this.items.addAll(items)
        }
        replace
    }
    if (replaced)
        setRefreshing()
}
