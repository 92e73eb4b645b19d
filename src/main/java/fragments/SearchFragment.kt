package fragments

import android.os.Bundle
import com.dorderio.core.util.Search
import common.FolderRecycler

/**
 * A screen searched from the app bar's search action ([FolderRecycler]) that names the steps of
 * its search in its own words: [onSearchSubmit] runs a search, [searchSubmitType] says how a chosen
 * suggestion submits, [initSearch] and [saveSearch] keep the search across recreation.
 */
interface SearchFragment : FolderRecycler {

    /** Runs the search for [query] ([onQueryTextSubmit]) */
    fun onSearchSubmit(query: String): Boolean = onQueryTextSubmit(query)

    /** How choosing the suggestion [item] submits; a plain suggestion is searched for */
    fun searchSubmitType(item: Any?): Search.Submit = Search.Submit.SUGGESTION

    override fun submitText(text: String): Boolean = onSearchSubmit(text)

    override fun getSearchSubmitType(suggestion: Any?): Search.Submit = searchSubmitType(suggestion)

    /** Takes the search up again from [savedInstanceState], else from the [arguments] ([onRestore]) */
    fun initSearch(arguments: Bundle?, savedInstanceState: Bundle?) = onRestore(arguments, savedInstanceState)

    /** Keeps the search in [outState] ([saveSearchState]) */
    fun saveSearch(outState: Bundle) = saveSearchState(outState)
}
