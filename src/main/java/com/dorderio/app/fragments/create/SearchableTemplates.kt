/*
 * Builds and reacts to search suggestions for template and format screens, as a mixin that a
 * screen fragment implements. Typing stores the query and, after a one-second pause, logs a search
 * event. getSuggestionsList turns the query and the category list into rows: matching company,
 * campaign and format entries plus extra options, capped by the screen height unless all formats
 * are being shown. Clicking the "more" row sets isShowingAllFormats and reopens the dropdown so
 * the uncapped list appears, and collapsing the search menu clears that flag again. onStart and
 * onResume start data refreshes off the main thread.
 */
package com.dorderio.app.fragments.create

import com.dorderio.app.fragments.numericId
import android.view.MenuItem
import androidx.lifecycle.lifecycleScope
import com.dorderio.app.Dorderio
import com.dorderio.app.Screen
import com.dorderio.app.model.Cache
import com.dorderio.app.model.AccountInfo as Format2
import com.dorderio.app.model.CachedAccount as LayoutFormat
import analytics.Analytics
import com.dorderio.app.utilities.hasAllTemplates
import com.dorderio.app.utilities.isFormatsOnlyMode
import com.dorderio.app.utilities.isLoggedIn as isUserSignedIn
import com.dorderio.app.utilities.userPreferenceKeys
import com.dorderio.core.activity.ToolbarActivity
import common.ScreenId as ScreenNames
import com.dorderio.core.fragment.ScreenPagerAdapter
import resources.color as colorOf
import com.dorderio.core.base.runDelayed as delayed
import resources.displaySize
import resources.getString as formattedString
import resources.getString as stringOf
import resources.dp as toPixels
import com.dorderio.core.base.typeName
import com.dorderio.core.base.unitName
import com.dorderio.core.fragment.ScreenFragment
import logging.Logger2 as ErrorReporter
import com.dorderio.core.util.Search
import com.dorderio.core.util.SearchHandler
import com.dorderio.core.util.ioDispatcher as backgroundDispatcher
import com.dorderio.core.util.mainDispatcher
import com.dorderio.flyers.R
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import search.SearchSuggestions as Suggestions
import java.util.concurrent.CancellationException

/**
 * Implementers supply the fragment, the query and refresh state, and refreshFromNetwork; the
 * default methods here read and write those members.
 */
interface SearchableTemplates : SearchHandler {
    companion object {
        /** Suggestion keys. */
        const val COMPANY_KEY = "COMPANY"
        /**
         * DOMAIN_KEY is appended after the company key, so a company row's key holds both the
         * company id and the domain.
         */
        const val DOMAIN_KEY = "DOMAIN"
        const val CAMPAIGN_KEY = "CAMPAIGN"

        const val FORMAT_KEY = "FORMAT"

        const val MORE_FORMATS_KEY = "MORE_FORMATS"

        const val SEARCH_ALL_TEMPLATES_KEY = "SEARCH_ALL_TEMPLATES"
    }

    val fragment: ScreenFragment

    /**
     * Read by getSuggestionsList to lift the row cap; set by the "more" row and cleared when the
     * search menu collapses.
     */
    var isShowingAllFormats: Boolean

    val isRefreshing: Boolean

    var query: String

    fun refreshFromNetwork(
        voluntaryRefresh: Boolean = !isRefreshing,
        showingSwipeRefreshIndicator: Boolean = false
    )

    override fun onQueryTextChange(newText: String): Boolean {
        query = newText

        // Each keystroke schedules its own check; only the call whose text still equals the stored
        // query (ignoring case) logs, so a burst of typing logs at most the final text.
        delayed(1000L) {
            if (query.equals(newText, true) && newText.length > 1) {
                // On the CREATE screen, or when the fragment has no screen, the event name falls
                // back to "Search formats".
                val screenName = if (fragment.screen != Screen.CREATE)
                    fragment.screen?.let { ScreenNames.nameOf(it as Screen) }
                else
                    null

                Analytics.logEvent(
                    "Search " + (screenName ?: "formats"),
                    mapOf("query" to newText)
                )
            }
        }

        // Returning false leaves the default handling of the text change in place.
        return false
    }

    override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
        isShowingAllFormats = false

        return true
    }

    fun onStart() {
        // Runs only on a fresh start with no saved state; the checks run on the background
        // dispatcher and the refresh call is switched back to the main dispatcher.
        if (fragment.savedState == null) fragment.activity?.lifecycleScope?.launch(backgroundDispatcher) {
            val self = fragment.pager

            // With a pager, only the fragment on the current page refreshes, so pages kept alive
            // beside it do not each start a refresh.
            if (self == null || self.currentPage == fragment.page) {
                // Refreshes when the formats repository asks for it, or when a signed-in user has
                // no stored paper_measure_unit preference and none is cached.
                if (!isRefreshing && (Dorderio.formatsRepository.needsRefresh() || (isUserSignedIn() && "paper_measure_unit" !in userPreferenceKeys() && Cache.paperMeasureUnit == null)))
                    withContext(mainDispatcher) {
                        refreshFromNetwork(true)
                    }
            }
        }
    }

    fun onResume() {
        // Uses the application scope, so this refresh is not tied to the fragment's lifecycle.
        Dorderio.applicationScope.launch(backgroundDispatcher) {
            Dorderio.repository.refresh()
        }
    }

    override fun onSuggestionClicked(suggestion: Any): Search.Submit {
        // Anything that is not a Suggestions.Item gives a null key and falls through to
        // SUGGESTION.
        val id = (suggestion as? Suggestions.Item)?.key

        return when (id) {
            SEARCH_ALL_TEMPLATES_KEY -> Search.Submit.QUERY_FROM_BUTTON
            MORE_FORMATS_KEY -> {
                isShowingAllFormats = true

                (fragment.activity as? Search)?.let { searchActivity ->
                    searchActivity.onQueryTextChange(searchActivity.searchQuery)
                    // After the 201 ms delay the dropdown is shown again only if it is not already
                    // open.
                    delayed(201L) {
                        try {
                            searchActivity.searchView.let { view ->
                                (view as? com.dorderio.core.view.SearchView)?.autoComplete?.let { autoTextView ->
                                    if (!autoTextView.isPopupShowing)
                                        autoTextView.showDropDown()
                                }
                            }
                        } catch (t: Throwable) {
                            // Cancellation is rethrown so the delayed job can still be cancelled;
                            // any other error is logged at level 6 and not thrown.
                            if (t is CancellationException) throw t
                            ErrorReporter.log(6, t)
                        }
                    }
                }

                Search.Submit.NOTHING
            }
            else -> Search.Submit.SUGGESTION
        }
    }

    fun getSuggestionsList(query: String, formatCategories: List<Format2>,
                           extraOptions: MutableList<Suggestions.Item> = ArrayList(),
                           showAllFormats: Boolean = true)
    : List<Any> {
        val suggestionsList = ArrayList<Any>()

        if (query.isNotEmpty()) {
            // The "search in all templates" option is added unless formats-only mode is on while
            // showAllFormats is false and not all templates are available.
            if (!isFormatsOnlyMode() || showAllFormats || hasAllTemplates()) {
                val searchAllTemplatesTitle = formattedString(
                    R.string.search_s_in_all_templates,
                    "'$query'"
                )

                extraOptions.add(
                    Suggestions.Item(
                        SEARCH_ALL_TEMPLATES_KEY,
                        searchAllTemplatesTitle, textColor = colorOf(null, R.color.accent)
                    )
                )
            }

            // Limit the rows to the screen space left beside the toolbars
            var maxSections = if (isShowingAllFormats)
                Int.MAX_VALUE
            else if (fragment.isTablet || !fragment.isKeyboardOpen())
                (displaySize().y - toPixels(ToolbarActivity.toolbarHeight).toInt() * 2) * 3 / 5 / 48
            else
                0

            // Match company categories by name
            val companyCategories = formatCategories
                .asSequence()
                .filter { it.numericId == 0L && it.companyId != null && it.name.matchesQuery(query) }

            // Match campaign categories by name
            val campaignCategories = formatCategories
                .asSequence()
                .filter {
                    (it.numericId != 0L && it.code != "ALL" || it.code == "CUSTOM_FORMATS") &&
                            it.name.matchesQuery(query)
                }

            // Add formats which match by name
            val standaloneFormatCategories = formatCategories
                .asSequence()
                .filter { it.code != "PRINTABLE_FORMATS" && it.matchesCategoryOrFormats(query) }

            // The sequences above are lazy; they are filtered here in order: companies first, then
            // campaigns, then formats.
            val sections = ArrayList<Any>()

            companyCategories.forEach { category ->
                var key = COMPANY_KEY + category.companyId
                key += DOMAIN_KEY + category.domain
                sections += Suggestions.Item(key, getCategoryTitle(category), highlighted = false)
            }

            campaignCategories.forEach { category ->
                val key = CAMPAIGN_KEY + category.code
                sections += Suggestions.Item(key, getCategoryTitle(category), highlighted = false)
            }

            standaloneFormatCategories.forEach { category ->
                category.formats.asSequence()
                    .filter { matchesFormatQuery(it, query) }
                    .forEach { format ->
                        val key = FORMAT_KEY + format.code
                        sections += Suggestions.Item(key, getFormatTitle(format, category), highlighted = false)
                    }
            }

            // If the cap cannot fit the extra options plus one section row, the extras go first
            // and the cap is lifted. Example: a cap of 0 puts the extras on top and then lists
            // every section.
            if (maxSections <= extraOptions.size + if (sections.isEmpty()) 0 else 1) {
                suggestionsList += extraOptions
                maxSections = Int.MAX_VALUE
            }

            if (sections.size + extraOptions.size > maxSections) {
                val moreTitle = stringOf(R.string.more)
                extraOptions.add(0, Suggestions.Item(MORE_FORMATS_KEY, moreTitle))

                suggestionsList += sections.take(maxSections - extraOptions.size)
            } else {
                suggestionsList += sections
            }

            if (maxSections < Int.MAX_VALUE || isShowingAllFormats)
                suggestionsList += extraOptions
        }

        return suggestionsList
    }

    /**
     * Match if the category itself has the name or if any of its formats match the name.
     */
    fun Format2.matchesCategoryOrFormats(query: String): Boolean =
        name.matchesQuery(query) || anyFormatMatches(formats, query)

    /**
     * Only a LayoutFormat with an empty name falls back to its defaultName.
     */
    fun getCategoryTitle(category: Format2): String =
        if (category !is LayoutFormat || category.name.isNotEmpty()) category.name else category.defaultName

    /**
     * A format matches by its name, its unit name or its type name.
     */
    private fun matchesFormatQuery(format: LayoutFormat, query: String): Boolean =
        format.name.matchesQuery(query) ||
        unitName(format.unit).matchesQuery(query) ||
        typeName(format.type).matchesQuery(query)

    private fun anyFormatMatches(formats: List<LayoutFormat>, query: String): Boolean =
        formats.asSequence().any { matchesFormatQuery(it, query) }

    /**
     * Uses the format's name, or its defaultName if the name is empty, together with the category
     * name in the bracketed string resource.
     */
    fun getFormatTitle(format: LayoutFormat, category: Format2): String =
        formattedString(
            R.string.s1_s2_in_brackets,
            if (format.name.isNotEmpty()) format.name else format.defaultName,
            category.name
        )

    /**
     * Resets the activity title whenever the back stack changes.
     */
    fun onBackStackChanged() {
        fragment.activity?.setTitle(R.string.select_a_template)
    }
}
