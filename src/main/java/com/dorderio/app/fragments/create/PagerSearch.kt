package com.dorderio.app.fragments.create

import com.dorderio.core.fragment.PagerScreenFragment
import helpers.Searchable

/**
 * Runs the search for [query] in each page made so far that can be searched ([Searchable]), from
 * the last page when [backwards]; true, as the search is handled here. (Screens that search their
 * pages as [fragments.ApiResponse] do use its own searchPager.)
 */
fun PagerScreenFragment.searchPager(query: String, backwards: Boolean): Boolean {
    val text = query.trim()
    val order = if (backwards) (pageFragments.size() - 1 downTo 0) else (0 until pageFragments.size())
    for (index in order)
        (pageFragments.valueAt(index) as? Searchable)?.onQueryTextSubmit(text)
    return true
}
