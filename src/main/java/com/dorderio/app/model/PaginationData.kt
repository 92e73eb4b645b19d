package com.dorderio.app.model

import com.google.gson.annotations.SerializedName

/**
 * How far a paginated list has loaded, kept per list (by its data key) and, for the design
 * list, stored as JSON with the cached designs. Lists count in different ways: by page number
 * ([page]), by number of items loaded ([offset], [count]), by the server's cursor or next page URL,
 * or by the index the last page started at.
 */
class PaginationData {
    @SerializedName("page") var page: Int = 0
    @SerializedName("offset") var offset: Int = 0
    @SerializedName("count") var count: Int = 0
    @SerializedName("has_more") var hasMore: Boolean = true
    @SerializedName("cursor") var cursor: String? = null
    @SerializedName("next_url") var nextUrl: String? = null
    @SerializedName("last_start_index") var lastStartIndex: Int = 0
    @SerializedName("number_of_pages") var numberOfPages: Int = 0
    @SerializedName("number_of_results") var numberOfResults: Int = 0
    @SerializedName("key") var key: String? = null
    /** When the list was last loaded (ms); 0 marks it stale, to be loaded again. */
    @SerializedName("last_updated") var lastUpdated: Long = 0L

    /** The SDK request for the next page, for lists paged by an SDK (Facebook); not stored. */
    @Transient var nextPageRequest: Any? = null

    @Transient private var loadingNow = false

    /** Whether a page is being loaded now; not stored. */
    val isLoading: Boolean get() = loadingNow

    /** The number of pages loaded so far, which is the index of the next page to ask for. */
    var currentPage: Int
        get() = page
        set(value) { page = value }

    var pageIndex: Int
        get() = page
        set(value) { page = value }

    /** The key the next page starts after, for lists paged by a start key. */
    var nextPageKey: String?
        get() = key
        set(value) { key = value }

    var moreToLoad: Boolean
        get() = hasMore
        set(value) { hasMore = value }

    /** Whether a next page can be asked for: the server said there are more ([hasMore]) */
    val hasCachedPage: Boolean
        get() = hasMore

    fun setLoading(loading: Boolean) {
        loadingNow = loading
    }
}
