package com.dorderio.core.fragment

/** A screen with a search: the query it searches for */
interface SearchHost {
    var searchQuery: String
}
