package com.dorderio.app.model

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.dorderio.core.base.recycler.Recycler

// What the design caches (CacheKt.kt) read of a list screen for its pages.

/** The key the list's pagination data is kept under: the key of its data ([Recycler.dataKey]). */
val Recycler<*>.paginationKey: String get() = dataKey

/** True when the list loads its items page by page ([Recycler.isPagingEnabled]). */
val Recycler<*>.paginated: Boolean get() = isPagingEnabled

/** True when the list shows no items ([Recycler.isEmpty]). */
val Recycler<*>.isEmpty: Boolean get() = isEmpty()

/** The last position that [layoutManager] shows, or -1 when it shows none or isn't a list or grid. */
fun lastVisiblePosition(layoutManager: RecyclerView.LayoutManager?): Int = when (layoutManager) {
    is LinearLayoutManager -> layoutManager.findLastVisibleItemPosition()
    is StaggeredGridLayoutManager -> layoutManager.findLastVisibleItemPositions(null).maxOrNull() ?: -1
    else -> -1
}
