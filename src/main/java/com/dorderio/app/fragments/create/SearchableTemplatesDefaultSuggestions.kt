package com.dorderio.app.fragments.create

import com.dorderio.app.model.Format
import search.SearchSuggestions

/**
 * The suggestions a templates screen offers for [query] by default: the screen's own [extraOptions]
 * first, then each of the company's collections ([campaigns]) whose name contains the query, keyed
 * "CAMPAIGN" + the collection's key, as the screens' suggestion clicks read them. Nothing but the
 * extra options for an empty query.
 */
fun SearchableTemplates.getSuggestionsListDefault(query: String, campaigns: List<Format>, extraOptions: List<Any>): List<Any> {
    val trimmed = query.trim()
    if (trimmed.isEmpty()) return extraOptions
    return extraOptions + campaigns
        .filter { it.name.contains(trimmed, ignoreCase = true) }
        .map { SearchSuggestions.Item("CAMPAIGN${it.key}", it.name) }
}
