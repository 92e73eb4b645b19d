package com.dorderio.app.fragments.editor

import androidx.annotation.StringRes
import com.dorderio.app.fragments.create.SearchOptions
import com.dorderio.app.model.Licenseable
import org.json.JSONObject
import com.dorderio.app.utilities.isOnline
import com.dorderio.core.activity.SearchContainerActivity
import com.dorderio.core.activity.ToolbarActivity
import extensions.isAlive

/*
 * What the element pickers call on their list ([ElementPicker]) under their own names.
 */

/** Shows [elements] as the picker's items ([ElementPicker.setItems]) */
fun ElementPicker.showElements(elements: List<Licenseable>) = setItems(elements)

/** Adds [elements], a next page, after the items shown */
fun ElementPicker.appendElements(elements: List<Licenseable>) = addItems(elements)

/** The key the items shown are kept under: the category's or search's ([ElementPicker.dataKey]) */
val ElementPicker.cacheKey: String
    get() = dataKey

/** The items kept under [key] were fetched just now ([PickerRecyclerFragment.markRefreshed]) */
fun ElementPicker.cacheItems(key: String = cacheKey) = markRefreshed(key)

/** The items shown changed: the fetch ended ([PickerRecyclerFragment.refreshFinished]) */
fun ElementPicker.onItemsUpdated() = refreshFinished()

/** The categories to pick from, after the "filter by category" entry ([ElementPicker.categoryOptions]) */
fun ElementPicker.setCategories(categories: List<String>) {
    categoryOptions = categories
}

/** Closes the picker ([PickerRecyclerFragment.dismissPicker]) */
fun ElementPicker.exit() = dismissPicker()

/** Shows [elements] in place of the items shown ([ElementPicker.setItems]) */
fun ElementPicker.replaceItems(elements: List<Licenseable>) = setItems(elements)

/** The categories to pick from ([setCategories]) */
fun ElementPicker.updateCategories(categories: List<String>) = setCategories(categories)

/** The category picked; empty for all ([ElementPicker.category]) */
var ElementPicker.selectedCategory: String
    get() = category
    set(value) {
        category = value
    }

/** The text searched for; empty when not searching ([ElementPicker.searchQuery]) */
val ElementPicker.searchText: String
    get() = searchQuery

/** Sets the text searched for ([ElementPicker.searchQuery]); null for none. The list is fetched anew by [update]. */
fun ElementPicker.changeSearchText(text: String?) {
    searchQuery = text ?: ""
}

/** Whether the picker shows the results of a search */
fun ElementPicker.isSearch(): Boolean = searchQuery.isNotEmpty()

/**
 * The key the last search of the picker is kept under, after "prefsKeyLastSearchFor_": the picker's
 * screen and the screen it is shown in, as [ElementPicker] keeps it.
 */
fun ElementPicker.getSearchKey(): String = "${screen?.name}_${parentScreen?.screen?.name}"

/** Fetches the items again for the category and search now set ([refresh]) */
fun ElementPicker.update() = refresh()

/** The items kept under [key] were fetched just now ([PickerRecyclerFragment.markRefreshed]) */
fun ElementPicker.updateRefreshTime(key: String) = markRefreshed(key)

/** Shows the picker's progress while something it needs loads ([showProgress]) */
fun ElementPicker.showLoading() = showProgress()

/** Shows a progress dialog with [messageRes] over the picker's activity, until [hideProgress] */
fun ElementPicker.progressStart(@StringRes messageRes: Int) {
    toolbarActivity?.showProgress(messageRes)
}

/** Whether the picker can still show results: it is added to a living activity */
fun ElementPicker.isUsable(): Boolean = isAlive

/**
 * Checks that the picker may fetch from the server for the account: [callback] learns whether the
 * device is online; a picker that searches the marketplace loads what its search needs first
 * ([SearchOptions.loadItems], which picks the providers searched).
 */
fun ElementPicker.verifyAccountOp(callback: (Boolean) -> Unit) = (this as? SearchOptions)?.loadItems(callback) ?: callback(isOnline(context))

/** Whether the search of the toolbar is open (in an activity that has one) */
val ToolbarActivity.searchOpen: Boolean
    get() = (this as? SearchContainerActivity)?.searchMenuItem?.isActionViewExpanded == true

/**
 * Loads the categories to pick from when none are there yet ([PickerRecyclerFragment.fetchCategories]),
 * then tells [callback] whether the picker may fetch from the server ([verifyAccountOp]).
 */
fun ElementPicker.loadCategories(callback: (Boolean) -> Unit) {
    if (categoryOptions.isEmpty())
        fetchCategories()
    verifyAccountOp(callback)
}

/** Adds [elements], a next page, after the items shown ([appendElements]) */
fun ElementPicker.appendItems(elements: List<Licenseable>) = appendElements(elements)

/** The items kept under [key] were fetched just now ([PickerRecyclerFragment.markRefreshed]) */
fun ElementPicker.updateCacheTimestamp(key: String) = markRefreshed(key)

/** Fetches a page of the elements of [folder] on the server into the list ([ElementPicker.fetchElements]) */
fun ElementPicker.fetchFromApi(
    refresh: Boolean,
    folder: String?,
    additionalParams: String = "",
    dataKey: String = this.dataKey,
    callback: (JSONObject?) -> Unit
) = fetchElements(refresh, folder, additionalParams, dataKey, callback)

/** Fetches the next page ([append]) or the first page of the elements of [folder] ([ElementPicker.fetchElements]) */
fun ElementPicker.getPageFromUrl(append: Boolean, folder: String) = fetchElements(!append, folder)

/** The number of columns of the picker's grid ([PickerRecyclerFragment.spanCount]) */
val ElementPicker.columns: Int
    get() = spanCount

/** The text searched when the user searches nothing ([OnlineElementPicker.searchQuery]) */
val OnlineElementPicker.defaultSearchQuery: String
    get() = searchQuery()

/** The next search fetches its results anew rather than reusing the licensed ones ([SearchOptions.searchWithLicenses]) */
fun OnlineElementPicker.doNotRepeatSearchWithLicenses() {
    searchWithLicenses = false
}

/**
 * The key the marketplace's configuration gives the collection [collection] (its "collections"
 * object maps the keys to the collections); the collection itself when it names none.
 */
fun SearchOptions.getCollectionKey(collection: String): String {
    val collections = marketplaceJson()?.optJSONObject("collections") ?: return collection
    return collections.keys().asSequence().firstOrNull { collections.optString(it) == collection } ?: collection
}
