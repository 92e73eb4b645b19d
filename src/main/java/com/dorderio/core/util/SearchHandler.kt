package com.dorderio.core.util

import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.Fragment
import com.dorderio.app.model.CachedAccount
import com.dorderio.app.model.Format
import com.dorderio.core.fragment.SearchHost
import search.SearchIndex
import search.TextMatcher

/**
 * A screen that answers the search field of its host: it follows the text being typed, offers
 * suggestions for it, says how a chosen suggestion is submitted ([Search.Submit]) and searches
 * template collections ([Format]) and their layout formats by name.
 */
interface SearchHandler : SearchView.OnQueryTextListener, MenuItem.OnActionExpandListener {

    /** Whether the search field is open */
    var searchExpanded: Boolean

    /** How long typing must pause before suggestions are made (ms) */
    val searchDelay: Long
        get() = 300L

    /** The text being typed changed; false lets the host make the suggestions */
    override fun onQueryTextChange(newText: String): Boolean = false

    /** The search for [query] was submitted: [onSearchSubmitted] runs it */
    override fun onQueryTextSubmit(query: String): Boolean {
        if (!isValidQuery(query)) return false
        onSearchSubmitted(query.trim())
        return true
    }

    /** The search for [query] was submitted and is valid; the screen shows what it finds */
    fun onSearchSubmitted(query: String) {}

    /** Whether [query] is worth searching for: it holds more than blanks */
    fun isValidQuery(query: String): Boolean = query.isNotBlank()

    /** The host's search text changed to [query]: a submit or a change of the typed text */
    fun onSearch(host: SearchHost, query: String, submit: Boolean): Boolean {
        host.searchQuery = query
        return if (submit) onQueryTextSubmit(query) else onQueryTextChange(query)
    }

    override fun onMenuItemActionExpand(item: MenuItem): Boolean {
        searchExpanded = true
        return true
    }

    override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
        searchExpanded = false
        return true
    }

    /** How choosing [suggestion] submits; a plain suggestion is searched for */
    fun onSuggestionClicked(suggestion: Any): Search.Submit = Search.Submit.SUGGESTION

    /** How choosing [item] among the suggestions submits ([onSuggestionClicked]) */
    fun submit(item: Any): Search.Submit = onSuggestionClicked(item)

    /** The suggestions for [query] as an array; null when the screen makes none */
    fun suggestionArray(query: String): Array<Any>? = null

    /** The suggestions for a valid [query] ([searchSuggestions]) */
    fun suggestions(query: String): List<Any>? =
        if (isValidQuery(query)) searchSuggestions(query) else null

    /** The suggestions for [query]: [suggestionArray] as a list, unless the screen makes its own */
    fun searchSuggestions(query: String): List<Any>? = suggestionArray(query)?.asList()

    /** Whether searching for [query] finds something to suggest */
    fun hasResultsFor(query: String): Boolean = !suggestions(query).isNullOrEmpty()

    /** Whether [fragment] is this screen's search results */
    fun isSearchFragment(fragment: Fragment): Boolean = fragment === this

    /** Whether [text] holds every word of [query], ignoring case */
    fun containsQuery(text: String, query: String): Boolean = TextMatcher.matches(text, query, false)

    /** Whether this text holds every word of [query], ignoring case ([containsQuery]) */
    fun String.matchesQuery(query: String): Boolean = containsQuery(this, query)

    /**
     * Adds all of [elements] to this list of suggestions: the standard `+=` can't tell an element
     * from a collection of them when the list holds [Any].
     */
    operator fun MutableCollection<Any>.plusAssign(elements: Iterable<Any>) {
        addAll(elements)
    }

    /** The name a collection is searched and shown by */
    fun campaignName(format: Format): String = format.name.ifEmpty { format.title }

    /** The name the layout [format] of the collection [campaign] is searched by: "Collection - Format" */
    fun layoutFormatName(format: CachedAccount, campaign: Format): String {
        val name = format.name.ifEmpty { format.defaultName }
        val campaignName = campaignName(campaign)
        return if (campaignName.isEmpty()) name else "$campaignName - $name"
    }

    /** Whether the collection [format] or one of its layout formats matches [query] */
    fun matches(format: Format, query: String): Boolean =
        containsQuery(campaignName(format), query) ||
            format.formats.any { containsQuery(layoutFormatName(it, format), query) }

    /**
     * The results of searching [query]: the collections of [formats] that match (all of them when
     * [includeAll]), then the index [entries] whose title matches.
     */
    fun filterResults(
        query: String,
        formats: List<Format>,
        entries: List<SearchIndex.Entry>,
        includeAll: Boolean
    ): List<Any> =
        formats.filter { includeAll || matches(it, query) } +
            entries.filter { containsQuery(it.title, query) }

    /** Restores the search text saved under "search_text" in [bundle] */
    fun restoreSearchState(bundle: Bundle) {
        bundle.getString("search_text")?.takeIf { it.isNotEmpty() }?.let { onQueryTextChange(it) }
    }

    /** Restores the search from [savedInstanceState], else from the arguments [bundle] */
    fun restoreState(bundle: Bundle?, savedInstanceState: Bundle?) {
        (savedInstanceState ?: bundle)?.let { restoreSearchState(it) }
    }
}
