package helpers

import android.view.MenuItem
import androidx.appcompat.widget.SearchView
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.base.runDelayed
import com.dorderio.core.util.Search
import java.util.WeakHashMap

/** The latest delayed search of each list; earlier ones do nothing when they run */
private val pendingSearches = WeakHashMap<Searchable, Any>()

/**
 * A list that can be searched from a search view: it keeps the text searched for
 * ([searchQuery]), marks the rows that match it ([isHighlighted]) and brings the first match into
 * view ([applySearch]). With [searchAsYouType] the text is searched for while it is typed, once
 * typing pauses for [searchDelay] ms. The list says what opening and closing the search view does
 * ([MenuItem.OnActionExpandListener]).
 */
interface Searchable : SearchView.OnQueryTextListener, MenuItem.OnActionExpandListener {

    /** The text searched for; "" for none */
    var searchQuery: String

    /** Whether suggestions are offered for the text being typed */
    val showsSuggestions: Boolean
        get() = true

    /** How long typing must pause before the text is searched for (ms) */
    val searchDelay: Long
        get() = 300L

    /** Whether the text is searched for while it is typed, not only when it is submitted */
    val searchAsYouType: Boolean
        get() = false

    /** Whether the row of the item at [position] matches the search */
    fun isHighlighted(position: Int): Boolean = false

    /** How choosing the suggestion [item] submits it */
    fun submitTypeFor(item: Any?): Search.Submit = Search.Submit.QUERY

    /** The suggestion [suggestion] was chosen: it is searched for */
    fun onSearchSuggestion(suggestion: String) {
        submitSearch(suggestion)
    }

    /** Searches for [query] ([onQueryTextSubmit]) */
    fun submitSearch(query: String): Boolean = onQueryTextSubmit(query)

    override fun onQueryTextSubmit(query: String): Boolean {
        searchQuery = query.trim()
        applySearch()
        return true
    }

    override fun onQueryTextChange(newText: String): Boolean {
        if (!searchAsYouType)
            return false
        val text = newText.trim()
        val token = Any()
        pendingSearches[this] = token
        runDelayed(searchDelay) {
            if (pendingSearches[this] === token && text != searchQuery)
                onQueryTextSubmit(text)
        }
        return true
    }

    /** Shows the rows again with the matches of [searchQuery] marked, and brings the first match into view */
    fun applySearch() {
        val recycler = this as? Recycler<*> ?: return
        recycler.notifyDataSetChanged()
        val first = recycler.items.indices.firstOrNull { isHighlighted(it) } ?: return
        recycler.scrollToAdapterPosition(first)
    }
}
