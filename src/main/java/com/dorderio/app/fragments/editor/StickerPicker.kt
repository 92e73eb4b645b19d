/*
 * Loads stickers from two sources at once and merges them: a provider feed, keyed by
 * getProviderDataKey, and the default feed, keyed by dataKey and fetched through the marketplace.
 * fetchItems starts whichever requests are needed. A local checkCompletion waits until both result
 * lists are non-null, then sets or appends items. Paging state lives in paginationDataFor objects,
 * and fetched pages are cached in Cache.assetsByKey. When "photodexia" is selected, the paging,
 * result, shown-item and query overrides all change behaviour. Items passed through setItems or
 * addItems are interleaved by sortProviderItems so that provider items come a row at a time before
 * each plain item.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.app.Screen
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Licenseable
import com.dorderio.app.model.Media
import com.dorderio.app.model.paginationDataFor
import com.dorderio.core.base.recycler.onRefreshFinished
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.utilities.test.elementPicker
import com.dorderio.app.utilities.toastCheckConnectionOrError as toastCheckConnectionOrErrorDefault
import com.dorderio.flyers.R
import java.net.URLEncoder
import logging.logDebug
import logging.logError
import org.json.JSONArray
import org.json.JSONObject
import extensions.lifecycleActivity

class StickerPicker : OnlineElementPicker() {

    companion object {
        const val FIRST_PAGE = 0
    }

    override val screen = Screen.STICKER_PICKER

    override val categoryKey = elementPicker.dropDown.stickerCategory.key
    override val searchKey = elementPicker.textField.searchStickers.key

    override fun setItems(items: Collection<Licenseable>?) {
        super.setItems(items?.sortProviderItems())
    }

    /**
     * The default feed counts only unless "photodexia" is the sole selected category. The provider
     * feed counts whenever a provider key exists and that key has results.
     */
    override fun hasResults(dataKey: String) =
        (selectedCategory.isEmpty() || selectedCategories.singleOrNull() != "photodexia") && super.hasResults(dataKey) ||
                getProviderDataKey()?.let { super.hasResults(it) } == true

    override fun pageSize(): Int {
        val pageSize = super.pageSize()

        // The base page size is split across sticker columns when a provider key exists and
        // "photodexia" is not the only selection. For example, a base size of 30 with 6 columns
        // gives getColumnCount 3, so the page size is 10.
        return pageSize / if (getProviderDataKey() != null && selectedCategories.singleOrNull() != "photodexia") {
            getColumnCount()
        } else {
            1
        }
    }

    override fun fetchItems(refresh: Boolean) {
        loadCategories { isAuthorised ->
            if (isAuthorised && selectedCategories.isNotEmpty()) {
                // This key is captured so checkCompletion can drop results if dataKey changed
                // while the requests were in flight.
                val originalDataKey = dataKey
                val legacyDataKey = getProviderDataKey()
                // A null key here makes pdElements null, so the default side resolves at once to
                // an empty list.
                val defaultDataKey = if (selectedCategory.isNotEmpty() && selectedCategories.singleOrNull() == "photodexia") null else originalDataKey
                val legacyPaginationData = legacyDataKey?.paginationDataFor
                val pdElements = defaultDataKey?.paginationDataFor

                var error = false

                // Null means a network fetch is still required. An empty list means there is
                // nothing more to fetch. On a refresh with searchWithLicenses set, the cached list
                // is reused instead.
                var legacyElements: List<Licenseable>? =
                    when {
                        legacyPaginationData == null ||
                        !refresh && !legacyPaginationData.hasMore -> listOf()
                        refresh && searchWithLicenses -> Cache.assetsByKey[legacyDataKey]
                        else -> null
                    }
                var elements: List<Licenseable>? =
                    when {
                        pdElements == null ||
                        !refresh && !pdElements.hasMore -> listOf()
                        refresh && searchWithLicenses -> Cache.assetsByKey[defaultDataKey]
                        else -> null
                    }
                // The flag is cleared so that the next fetch goes to the network rather than
                // reusing the cache.
                searchWithLicenses = false

                // This runs after each source resolves but only acts once both lists are non-null.
                // It then sets the items on a refresh or appends them otherwise. If either side
                // failed, it shows a toast instead.
                fun checkCompletion() {
                    val legacyElementsBanana = legacyElements
                    val elementsBanana = elements
                    if (legacyElementsBanana != null && elementsBanana != null) {
                        if (!error) {
                            if (originalDataKey == dataKey)
                                if (refresh)
                                    setItems(legacyElementsBanana + elementsBanana)
                                else
                                    appendItems(legacyElementsBanana + elementsBanana)
                        } else if (userVisible)
                            toastCheckConnectionOrErrorDefault()

                        onRefreshFinished()
                    }
                }

                // Pages from an earlier provider key are discarded. The page counter advances by
                // the number of elements received, like an offset, and hasMore stays true only for
                // a full page. For example, with a page size of 10, receiving 10 elements keeps
                // hasMore true, while receiving 7 ends it.
                fun legacyCallback(data: JSONObject?, final: Boolean) {
                    if (legacyDataKey != getProviderDataKey())
                        return //type has changed, ignore this page for now.

                    if (data?.has("data") == true) {
                        val elements: JSONArray = data.getJSONArray("data")
                        if (refresh)
                            // On a refresh the offset restarts from FIRST_PAGE before this page's
                            // count is added.
                            legacyPaginationData!!.page = FIRST_PAGE
                        legacyPaginationData!!.page += elements.length()
                        legacyPaginationData!!.hasMore = elements.length() >= pageSize()

                        if (elements.length() > 0) {
                            val editorElement = parseElements(elements, data, final)
                            logDebug("editorElement.size: ${editorElement.size}")
                            legacyElements = editorElement
                            if (refresh) {
                                // A refresh replaces the cached list and stamps it. Later pages
                                // append to the cached list, and an error is logged if that cached
                                // list has vanished.
                                Cache.assetsByKey[legacyDataKey!!] = editorElement.toMutableList()
                                updateCacheTimestamp(legacyDataKey)
                            } else
                                Cache.assetsByKey[legacyDataKey!!]?.addAll(editorElement) ?:
                                    logError(Exception("Broken pagination for key $legacyDataKey, now is ${getProviderDataKey()}"))
                        } else
                            legacyElements = listOf()
                    } else {
                        // A response without "data" marks the error flag, so checkCompletion shows
                        // a toast and skips setting items.
                        error = true
                        legacyElements = listOf()
                    }

                    checkCompletion()
                }

                // Both sides may already be resolved, from the cache or because there is nothing
                // to fetch. In that case completion happens without any request.
                if (legacyElements != null && elements != null)
                    checkCompletion()
                if ((legacyElements == null) && selectedCategory.isNotEmpty())
                    // Provider search results reach parseElements with final set to false.
                    fetchFromApi(refresh, "api/search/stickers", dataKey = legacyDataKey!!) { legacyCallback(it, false) }
                else if (legacyElements == null)
                    FirestarterK(lifecycleActivity, "api/search?from=${if (refresh) FIRST_PAGE else legacyPaginationData!!.page}&limit=${pageSize()}&where[active]=1&where[collection]=sticker&png=true".let { if (searchQuery.isNotEmpty()) "$it&q=$searchQuery" else it }, successListener = { legacyCallback(it.data as JSONObject?, true) })

                if (elements == null)
                    // With no search text, the selected category is used as the marketplace query;
                    // otherwise defaultSearchQuery is used.
                    fetchFromMarketplace(refresh,
                        if (searchQuery.isEmpty() && selectedCategory.isNotEmpty()) selectedCategory else defaultSearchQuery) {
                        elements = it
                        checkCompletion()
                    }

                // A refresh with no categories loaded yet also triggers reloadElements.
                if (refresh) {
                    if (categories.isEmpty())
                        reloadElements()
                }
            } else {
                // When authorised but with no selected category, a refresh clears the
                // license-search repeat. An unauthorised load toasts only while visible. Either
                // way, the refresh indicator ends.
                if (isAuthorised && refresh)
                    doNotRepeatSearchWithLicenses()
                else if (!isAuthorised && userVisible)
                    toastCheckConnectionOrErrorDefault()

                onRefreshFinished()
            }
        }
    }

    /**
     * This mirrors hasResults: the default paging counts unless "photodexia" is the sole
     * selection, and the provider paging counts on its own.
     */
    override val hasMore: Boolean
        get() = (selectedCategory.isEmpty() || selectedCategories.singleOrNull() != "photodexia") && super.hasMore || getProviderDataKey()?.paginationDataFor?.hasMore == true


    /**
     * Default items come first, omitted when "photodexia" is the sole selection, followed by the
     * cached provider items.
     */
    override fun getShownItems(): List<Licenseable> =
        (if (selectedCategory.isEmpty() || selectedCategories.singleOrNull() != "photodexia") super.getShownItems() else listOf()) +
                (getProviderDataKey()?.let { Cache.assetsByKey[it] } ?: listOf())

    /**
     * With no search active, 0 is returned instead of a string resource.
     */
    override val emptyMessageRes: Int
        get() = if (hasSearch()) R.string.no_results else 0

    /**
     * Provider queries are built only when a category is set and "photodexia" is selected. The
     * size is the limit times the sticker columns, for example 10 × 3 = 30. Each multi-value
     * filter is written as a single key=value pair when it has one value, and as repeated key[]=
     * pairs otherwise.
     */
    override fun buildSearchQuery(query: String?, limit: Int, lastPage: Int) = if (selectedCategory.isNotEmpty() && "photodexia" in selectedCategories) {
        buildString {
            append("""${searchString}?search=${URLEncoder.encode(query, "utf-8")}&page=${lastPage}&size=${limit * getColumnCount()}""")
            // "photodexia" is always added to the providers sent.
            val providers = selectedCategories + "photodexia"
            providers.singleOrNull()?.let {
                append("&provider=")
                append(it)
            } ?: providers.forEach {
                append("&provider[]=")
                append(it)
            }
            selectedProviders.singleOrNull()?.let {
                append("&model=")
                append(it)
            } ?: selectedProviders.forEach {
                append("&model[]=")
                append(it)
            }
            val collections: MutableSet<String> = selectedCollections.toMutableSet()
            Cache.orderedNamesByKey.filterKeys { it in providers }.flatMap { it.value.map { getCollectionKey(it) } }.let {
                Cache.orderedNamesByKey["photodexia"]?.forEach { collection ->
                    val collectionKey = getCollectionKey(collection)
                    if (collectionKey !in it) {
                        collections.remove(collectionKey)
                    }
                }
            }
            collections.singleOrNull()?.let {
                append("&collection=")
                append(it)
            } ?: collections.forEach {
                append("&collection[]=")
                append(it)
            }
            // Only the first selected license is sent, as the orientation.
            selectedLicenses.firstOrNull()?.let {
                append("&orientation=")
                append(it)
            }
        }
    } else
        super.buildSearchQuery(query, limit, lastPage)

    /**
     * Provider items are those that are Media or have a provider. Plain items are computed before
     * the provider list is consumed. For example, with 3 columns, plain [a, b] and provider
     * [p1..p5] become p1 p2 p3 a p4 p5 b.
     */
    fun Collection<Licenseable>.sortProviderItems(): Collection<Licenseable> {
            val list = mutableListOf<Licenseable>()
            val providerItems = mutableListOf<Licenseable>()

            //Collect items from providers into a separate list
            forEach { item ->
                if ((item is Media || item.provider != null)) {
                    providerItems.add(item)
                }
            }

            //Items that are not from providers
            val plain = this - providerItems

            //Before each plain item, add up to one row of provider items
            for (element in plain) {
                (0 until getColumnCount()).forEach { _ ->
                    providerItems.removeFirstOrNull()?.also { list.add(it) }
                }
                list.add(element)
            }

            //Remaining provider items go at the bottom
            list.addAll(providerItems)
            return  list
    }

    /**
     * The provider key is "${baseDataKey}_${selectedCategory}", given only when the cached
     * "photodexia" names include at least one collection found in selectedCollections. If no such
     * names are cached, the result is null.
     */
    fun getProviderDataKey (): String?{
        return if(selectedCategory.isNotEmpty() && "photodexia" in selectedCategories){
            Cache.orderedNamesByKey["photodexia"]?.let { photodexiaStyles ->
                if (photodexiaStyles.isNotEmpty() && photodexiaStyles.any { getCollectionKey(it) in selectedCollections })
                    "${baseDataKey}_${selectedCategory}"
                else
                    null
            } // only when at least one photodexia collection is selected
        } else {
            null
        }
    }

    @JvmName("stickerColumnCount") fun getColumnCount(): Int{
        val col = columns
        return when (col) {
            // Column counts from 0 to 3 are kept, and 4 maps to 3. Larger counts are halved and
            // rounded, so 5 and 6 give 3 and 7 gives 4.
            0, 1, 2, 3 -> col
            4 -> 3
            else -> Math.round(col/2.0).toInt()
        }
    }

    /**
     * Only the incoming batch is interleaved; items already shown are not re-sorted.
     */
    override fun addItems(index: Int, items: Collection<Licenseable>) {
        super.addItems(index, items.sortProviderItems())
    }
}
