/*
 * Connects an activity's toolbar search field to the current screen when that screen is a
 * FolderRecycler. setupSearchMenu must run with the menu first. It finds the search and
 * placeholder items, keeps the SearchView, registers this object as its listeners and restores any
 * query the screen already holds. Typing goes through onQueryTextChange, which stores the trimmed
 * text and, unless the screen handles it, refreshes the suggestions after a delay. Submits and
 * suggestion clicks both end in submitQuery. The implementer must be a ToolbarActivity, since
 * several members cast this to it.
 */
package com.dorderio.core.util

import adapters.SuggestionAdapter
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.annotation.StringRes
import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.SearchView
import androidx.core.view.MenuItemCompat
import com.dorderio.core.R
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.runDelayed
import com.dorderio.core.base.runDelayed as runOnMainDelayed
import com.dorderio.core.view.ArrayAdapterSearchView
import common.FolderRecycler
import resources.getString as getStringRes

interface Search : SearchView.OnQueryTextListener, MenuItem.OnActionExpandListener, SearchView.OnSuggestionListener {
    /**
     * Null whenever the current screen is not a FolderRecycler, which makes every search member
     * below fall back to its no-screen branch.
     */
    val searchable: FolderRecycler?
        get() = (this as ToolbarActivity).currentScreen as? FolderRecycler
    /** The search item of the menu (R.id.search), set by [setupSearchMenu] */
    var searchAction: MenuItem?

    /** The item of the menu standing in for the search action (R.id.placeholder), set by [setupSearchMenu] */
    var placeholder: MenuItem?

    /** Same as [searchAction] */
    val searchMenuItem: MenuItem?
        get() = searchAction
    var searchView: SearchView?

    /** Same as [placeholder] */
    val searchActionItem: MenuItem?
        get() = placeholder

    /**
     * Decides whether the placeholder item shows when there is no usable searchable screen; false
     * when there is no current screen.
     */
    fun canShowSearchAction(): Boolean = (this as ToolbarActivity).currentScreen?.isMarkedScreen() ?: false

    /**
     * Returns show unchanged, so it can be returned straight from the activity's menu preparation.
     */
    fun setupSearchMenu(show: Boolean, menu: Menu?, @StringRes hintRes: Int = android.R.string.search_go, contentDescription: String? = null, searchTextDescription: String? = null): Boolean {
        placeholder = menu?.findItem(R.id.placeholder)
        searchAction = menu?.findItem(R.id.search)

        val mi = searchMenuItem

        if (contentDescription != null && mi != null)
            MenuItemCompat.setContentDescription(mi, contentDescription)

        (mi?.actionView as? SearchView)?.run {
            bindSearchView(this)
            // Lets the expanded field take the whole toolbar width.
            layoutParams = ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            queryHint = getStringRes(hintRes)

            if (searchTextDescription != null)
                findViewById<View>(R.id.search_src_text)?.contentDescription =
                    searchTextDescription

            setOnQueryTextListener(this@Search)
        }

        searchMenuItem?.setOnActionExpandListener(this@Search)

        // A searchable screen that is not available is treated as absent, so the search item hides
        // and the placeholder may show instead.
        val searchable = if (searchable?.isAvailable == true) searchable else null
        searchMenuItem?.isVisible = searchable != null
        searchActionItem?.isVisible = searchable == null && canShowSearchAction()

        searchView?.setOnSuggestionListener(this)

        if (searchable == null) {
            // With no usable screen, submitting null stores an empty query and clears the field's
            // focus.
            onQueryTextSubmit(null)
        } else if (!searchable.query.isNullOrEmpty()) {
            // A screen that already holds a query, for example after rotation, gets the field
            // reopened with that text without submitting it again.
            searchMenuItem?.expandActionView()
            searchView?.run {
                if (isIconified)
                    isIconified = true

                setQuery(searchable.query, false)
                clearFocus()
            }
        }

        return show
    }

    /**
     * Same as [setupSearchMenu], under the names some activities give it: [position] is the hint of
     * the search field, [searchKey] the description of the search item and [textKey] that of its text.
     */
    fun setUpSearch(
        created: Boolean,
        menu: Menu?,
        @StringRes position: Int = android.R.string.search_go,
        searchKey: String? = null,
        textKey: String? = null
    ): Boolean = setupSearchMenu(created, menu, position, searchKey, textKey)

    /**
     * The adapter of the current screen's suggestions ([searchable]) for [queryText]: its array,
     * else its list; null when it has neither, or the search view isn't there.
     */
    fun createSearchAdapter(): SuggestionAdapter? {
        val searchable = searchable ?: return null
        val context = searchView?.context ?: return null
        val query = queryText
        val array = searchable.suggestionsArray(query)
        if (array != null)
            return SuggestionAdapter(context, query, array, searchable.isSortable)
        val list = searchable.suggestionsList(query) ?: return null
        return SuggestionAdapter(context, query, list, searchable.isSortable)
    }

    /** Keeps [searchView] as the activity's search view */
    fun bindSearchView(searchView: SearchView) {
        this.searchView = searchView
    }

    fun restoreSearchState(searchState: Bundle?) {
        if (searchState != null && searchState.containsKey("search_text"))
            queryText = searchState.getString("search_text")!!
    }

    override fun onMenuItemActionCollapse(item: MenuItem?): Boolean {
        // Read before collapsing, so the progress indicator can be put back if the collapse
        // changes it.
        val mainProgressVisibility = (this as ToolbarActivity).progressVisibility

        if (searchable?.query?.isNotEmpty() == true)
            onQueryTextSubmit(null)

        if (mainProgressVisibility != null) {
            runOnMainDelayed {
                val progressVisibility = (this as? ToolbarActivity)?.progressVisibility
                if (mainProgressVisibility == progressVisibility) return@runOnMainDelayed
                // A change from GONE to INVISIBLE is kept; any other change is reverted to the
                // value read before the collapse.
                if (mainProgressVisibility != View.GONE || progressVisibility != View.INVISIBLE)
                    (this as? ToolbarActivity)?.progressVisibility = mainProgressVisibility
            }
        }

        // Collapse goes ahead unless a searchable screen returns false.
        // The listener always passes its item; without one there is nothing for the screen to veto.
        return searchable?.onMenuItemActionCollapse(item ?: return true) != false
    }

    override fun onMenuItemActionExpand(item: MenuItem?): Boolean {
        // Posted so the query is set after the view has expanded, not during expansion.
        searchView?.post {
            searchView?.setQuery(searchable?.query, false)
        }
        // The listener always passes its item; without one there is nothing for the screen to veto.
        return searchable?.onMenuItemActionExpand(item ?: return true) != false
    }

    /** The text searched for; an implementer keeps it under this name or [searchText] */
    var queryText: String
        get() = searchText
        set(value) {
            searchText = value
        }

    /** Same as [queryText] */
    var searchText: String
        get() = queryText
        set(value) {
            queryText = value
        }

    /**
     * Locked on this object, like submitQuery, so the stored query and the check in the delayed
     * block see one consistent value.
     */
    override fun onQueryTextChange(newText: String?): Boolean = synchronized(this) {
        val query = newText?.trim()?.toString().orEmpty()
        queryText = query

        val searchable = this.searchable
        // A screen that returns true has handled the text itself, and the suggestions are not
        // refreshed.
        var handled = searchable?.onQueryTextChange(query) ?: false

        if (!handled && searchable != null) {
            runDelayed(searchable.searchDelay) {
                // Acts as a debounce: if more text was typed or the screen changed before the
                // delay ran out, this older update is dropped. For example, typing "ca" and then
                // "cat" within the delay refreshes only for "cat".
                if (query == queryText && searchable == this.searchable) {
                    if (searchView?.context != null) {
                        (searchView as? ArrayAdapterSearchView)?.apply {
                            val array = searchable.suggestionsArray(query)

                            if (array != null) {
                                // The array takes precedence over the list, as in
                                // createSearchAdapter; when neither exists, the old adapter stays.
                                adapter = SuggestionAdapter(context, query, array, searchable.isSortable)
                            } else {
                                val list = searchable.suggestionsList(query)

                                if (list != null)
                                    adapter = SuggestionAdapter(context, query, list, searchable.isSortable)
                            }
                        }
                    }
                }
            }
        }

        handled
    }

    enum class Submit { SUGGESTION, QUERY_FROM_BUTTON, QUERY, NOTHING }

    override fun onQueryTextSubmit(query: String?): Boolean = submitQuery(query, false)

    /**
     * fromButton selects the screen's submitText over its onQueryTextSubmit.
     */
    fun submitQuery(query: String?, fromButton: Boolean): Boolean = synchronized(this) {
        val s = query?.trim()?.toString().orEmpty()
        queryText = s

        // The screen is only asked when the trimmed text differs from its current query. For
        // example, with the query "cat", submitting " cat " does nothing and returns false.
        var handled = searchable?.query != s && searchable.let {
            it != null && if (fromButton) it.submitText(s) else it.onQueryTextSubmit(s)
        }

        if (handled) {
            searchView?.apply {
                // After a handled submit, the field is iconified and shows the submitted text.
                isIconified = true
                setQuery(s, false)
            }
        }

        // Focus is cleared even when nothing was handled, which hides the keyboard.
        searchView?.clearFocus()
        handled
    }

    override fun onSuggestionSelect(position: Int): Boolean = false

    override fun onSuggestionClick(position: Int): Boolean {
        val item = (searchView as? ArrayAdapterSearchView)?.adapter?.getItem(position)

        // The screen chooses how a clicked item is treated. A null item, or a screen that has no
        // answer, falls back to SUGGESTION.
        when (item?.let { searchable?.submitFor(it) } ?: Submit.SUGGESTION) {
            Submit.SUGGESTION -> item?.toString().orEmpty().let { text ->
                if (text.isNotEmpty())
                    // Bracketed parts are removed before submitting. For example, "Milk (2 L)"
                    // submits "Milk", while onSuggestionSelected still receives the full "Milk (2
                    // L)".
                    submitQuery(text.replace("[\\[({⟨（].*?[])}⟩）]".toRegex(), "").trim(), false)

                searchable?.onSuggestionSelected(text)
            }
            Submit.QUERY_FROM_BUTTON -> submitQuery(queryText, true)
            Submit.QUERY -> submitQuery(queryText, false)
            Submit.NOTHING -> {}
        }
        // Always true, so the SearchView never applies its own default handling of the click.
        return true
    }
}
