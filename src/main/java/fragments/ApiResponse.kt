package fragments

import android.os.Bundle
import android.util.SparseArray
import com.dorderio.core.base.Pager
import com.dorderio.core.util.Search
import common.FolderRecycler
import helpers.Searchable

/**
 * A screen searched from its own search field ([FolderRecycler]) under the names the layers panel
 * uses: a pager screen's search is also run in its pages that can be searched ([searchPager]).
 */
interface ApiResponse : FolderRecycler {

    /** How choosing the suggestion [result] submits ([getSearchSubmitType]) */
    fun onSearchSubmit(result: Any?): Search.Submit = getSearchSubmitType(result)

    /** The text of the search field changed to [filter] ([onSearchChanged]) */
    fun onFilterChanged(filter: String) = onSearchChanged(filter)

    /** The text [data] of the search field was submitted ([onQueryTextSubmit]) */
    fun onFilterSubmit(data: String): Boolean = onQueryTextSubmit(data)

    /** Whether the screen shows its messages in a snackbar of its own */
    fun hasSnackbar(): Boolean = false

    /** How long typing must pause before the text is searched for (ms, [searchDelay]) */
    fun getDelay(): Long = searchDelay()

    /** The layout variant of the search's views: 0 for the plain one, higher for variants */
    val layoutMode: Int
        get() = 0

    /** Keeps the text searched for in [outState] ([saveSearchState]) */
    fun onSaveInstanceState(outState: Bundle) = saveSearchState(outState)

    /** Takes up the search again: from [savedInstanceState], else from the [arguments] ([onRestore]) */
    fun restoreSearch(arguments: Bundle?, savedInstanceState: Bundle?) = onRestore(arguments, savedInstanceState)

    /**
     * Searches for [query] here ([searchQuery]) and in each page of this pager screen that can be
     * searched ([Searchable]), so that they mark what matches; with [backwards], the pages are
     * searched from the last.
     */
    fun searchPager(query: String, backwards: Boolean) {
        searchQuery = query.trim()
        val pages: SparseArray<*> = (this as? Pager)?.pageFragments ?: return
        val order = if (backwards) (pages.size() - 1 downTo 0) else (0 until pages.size())
        for (index in order)
            (pages.valueAt(index) as? Searchable)?.onQueryTextSubmit(searchQuery)
    }
}
