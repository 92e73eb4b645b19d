package common

import android.view.MenuItem
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.Fragment
import com.dorderio.core.util.Search

/**
 * A screen whose list can be searched from the activity's search action ([Search]): it keeps the
 * text searched for ([searchQuery]), offers suggestions for the text being typed, and runs the
 * search when the text is submitted or a suggestion is chosen.
 *
 * Several names of one thing lead to each other, so that a screen overrides the one it knows:
 * [suggestionsList], [getSuggestionsList] and [getSearchSuggestions]; [submitFor] and
 * [getSearchSubmitType]; [onSuggestionSelected] and [onSuggestionClick].
 */
interface FolderRecycler : SearchView.OnQueryTextListener, MenuItem.OnActionExpandListener {

    /** The text searched for; "" for none */
    var searchQuery: String

    /** The text searched for ([searchQuery]) */
    val query: String?
        get() = searchQuery

    /** Whether the screen can be searched now: it is shown */
    val isAvailable: Boolean
        get() = ((this as? Fragment)?.isAdded ?: true) && canSearch()

    /** How long typing must pause before suggestions are made (ms) */
    val searchDelay: Long
        get() = searchDelay()

    /** Whether suggestions starting with the text come first */
    val isSortable: Boolean
        get() = true

    /** Same as [searchDelay], for screens that override a function */
    fun searchDelay(): Long = 300L

    /** Whether the screen offers a search at all */
    fun hasSearch(): Boolean = true

    /** Whether the screen can be searched now ([isAvailable] asks it): when it offers a search */
    fun canSearch(): Boolean = hasSearch()

    /** Whether suggestions are made while typing ([suggestionsList]) */
    fun showsSearchSuggestions(): Boolean = true

    /** Whether the search runs only on submit, not while the text is cleared by typing */
    fun searchOnSubmit(): Boolean = false

    /** Searches for [query] ([onQueryTextSubmit]) */
    fun search(query: String): Boolean = onQueryTextSubmit(query)

    /** Same as [search] */
    fun submitQuery(query: String): Boolean = search(query)

    /** Same as [search] */
    fun submitSearch(query: String): Boolean = search(query)

    /** The suggestions for [query] as an array; null to use [suggestionsList] */
    fun suggestionsArray(query: String): Array<out Any>? = null

    /** The suggestions for [query] */
    fun suggestionsList(query: String): List<Any>? = if (showsSearchSuggestions()) getSuggestionsList(query) else null

    /** Same as [suggestionsList] */
    fun getSuggestionsList(query: String): List<Any> = getSearchSuggestions(query)

    /** Same as [suggestionsList]: none unless the screen makes some */
    fun getSearchSuggestions(query: String): List<Any> = emptyList()

    /**
     * The search was submitted from the keyboard's search button: a pager screen that opens a search
     * of its own for it ([com.dorderio.core.fragment.PagerScreenFragment.onSearchOpened], such as the
     * create screen's search of all templates) does so, any other searches for it ([onQueryTextSubmit])
     */
    fun submitText(text: String): Boolean =
        (this as? com.dorderio.core.fragment.PagerScreenFragment)?.onSearchOpened(text) == true || onQueryTextSubmit(text)

    /** Searches for [query]; true as the search is handled here */
    override fun onQueryTextSubmit(query: String): Boolean {
        searchQuery = query.trim()
        onSearchChanged(searchQuery)
        return true
    }

    /**
     * The text being typed changed; false lets the activity make the suggestions. Text emptied by
     * typing clears the search once typing pauses ([searchDelay]) with the field still empty: a
     * submit empties the field and fills it again at once ([Search.submitQuery]).
     */
    override fun onQueryTextChange(newText: String): Boolean {
        if (newText.isEmpty() && searchQuery.isNotEmpty() && !searchOnSubmit()) {
            com.dorderio.core.base.runDelayed(searchDelay) {
                if (searchQuery.isNotEmpty() && ((this as? Fragment)?.activity as? Search)?.queryText.isNullOrEmpty())
                    onQueryTextSubmit("")
            }
            return true
        }
        return false
    }

    /** The search ran for [query] ("" when it was cleared): the screen shows what it found */
    fun onSearchChanged(query: String?) {
        (this as? Fragment)?.activity?.invalidateOptionsMenu()
    }

    /** How choosing [suggestion] submits ([getSearchSubmitType]) */
    fun submitFor(suggestion: Any): Search.Submit? = getSearchSubmitType(suggestion)

    /** Same as [submitFor] ([submitTypeFor]) */
    fun getSearchSubmitType(suggestion: Any?): Search.Submit = submitTypeFor(suggestion)

    /** Same as [submitFor] ([getSubmitType]) */
    fun submitTypeFor(suggestion: Any?): Search.Submit = getSubmitType(suggestion)

    /** Same as [submitFor]: a chosen suggestion is searched for */
    fun getSubmitType(suggestion: Any?): Search.Submit = Search.Submit.SUGGESTION

    /** The suggestion [text] was chosen ([onSuggestionClick]) */
    fun onSuggestionSelected(text: String) = onSuggestionClick(text)

    /** The suggestion [suggestion] was chosen; it was already searched for */
    fun onSuggestionClick(suggestion: String) {
        if (searchQuery != suggestion.trim())
            onQueryTextSubmit(suggestion)
    }

    override fun onMenuItemActionExpand(item: MenuItem): Boolean = true

    /** The search closed: the search is cleared */
    override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
        if (searchQuery.isNotEmpty())
            onQueryTextSubmit("")
        return true
    }

    /** Whether the text [s] holds every word of [query], ignoring case */
    fun matchesQuery(s: String?, query: String): Boolean = s != null && search.TextMatcher.matches(s, query, false)

    /** Whether this text holds every word searched for now ([searchQuery]); see the other [matchesQuery] */
    fun String?.matchesQuery(): Boolean = matchesQuery(this, searchQuery)

    /** What searching for [query] finds; the screen lists them (none unless it finds some) */
    fun getSearchResults(query: String): List<Any> = emptyList()

    /** Searches for [query], as a submit from the keyboard does ([onQueryTextSubmit]) */
    fun onSubmitQuery(query: String): Boolean = onQueryTextSubmit(query)

    /** Takes up the search again: the text saved in [savedInstanceState], else the one the [arguments] give */
    fun onRestore(arguments: android.os.Bundle?, savedInstanceState: android.os.Bundle?) {
        (savedInstanceState ?: arguments)?.getString(SEARCH_QUERY_KEY)?.let { searchQuery = it }
    }

    /** Same as [onRestore] */
    fun restoreSearchState(arguments: android.os.Bundle?, savedInstanceState: android.os.Bundle?) = onRestore(arguments, savedInstanceState)

    /** Keeps the text searched for in [outState]; see [onRestore] */
    fun saveSearchState(outState: android.os.Bundle) {
        outState.putString(SEARCH_QUERY_KEY, searchQuery)
    }

    companion object {
        /** The saved state (or argument) the text searched for is kept under */
        const val SEARCH_QUERY_KEY = "search_query"
    }
}

/** Takes up the search of this screen again; see [FolderRecycler.onRestore] */
fun FolderRecycler.initFolderRecycler(arguments: android.os.Bundle?, savedInstanceState: android.os.Bundle?) =
    onRestore(arguments, savedInstanceState)

/** Keeps the search of this screen in [outState]; see [FolderRecycler.saveSearchState] */
fun FolderRecycler.saveFolderRecycler(outState: android.os.Bundle) = saveSearchState(outState)
