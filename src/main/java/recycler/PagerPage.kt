package recycler

import com.dorderio.core.base.recycler.Recycler
import java.lang.ref.WeakReference

/**
 * A placeholder standing for the next page of a paged [Recycler] while it loads
 * ([Recycler.createPlaceholder]): the page after the items shown, which [load] fetches.
 */
class PagerPage<T>(recycler: Recycler<T>) {

    private val recyclerRef = WeakReference(recycler)

    /** The list the page belongs to, while it exists */
    val recycler: Recycler<T>?
        get() = recyclerRef.get()

    /** The number of the page, counting from 0: the page after the items shown */
    val page: Int = recycler.items.size / recycler.pageSize.coerceAtLeast(1)

    /**
     * Fetches the page: the list loads more items, unless it shows all of them already or is
     * loading some.
     */
    fun load() {
        val recycler = recycler ?: return
        if (recycler.hasMoreItems() && !recycler.isLoadingMore()) {
            recycler.setLoadingMore(true)
            recycler.fetchItems(false)
        }
    }
}
