/*
 * Base picker fragment that lists editor elements in a paged grid, with an optional header holding
 * a category spinner and a search field. The header changes category or searchQuery, which changes
 * dataKey and triggers refresh(). fetchElements requests a page, then stores the parsed results in
 * Cache.elements under the key that was current when the request was made, and updates the list
 * only if that key is still shown. ElementViewHolder then draws each element from its thumbnail
 * URL, from a built-in colour or transparent tile, or from rendered SVG.
 */
package com.dorderio.app.fragments.editor

import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import com.dorderio.app.fragments.create.SearchOptions
import com.dorderio.app.model.Cache
import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.ElementType
import com.dorderio.app.model.Event
import com.dorderio.app.model.Licenseable
import com.dorderio.app.model.Media
import com.dorderio.app.model.paginationData as pagination
import com.dorderio.app.model.getPaginationDataFor as paginationFor
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.utilities.currentSubscription
import com.dorderio.app.utilities.eventError
import com.dorderio.app.utilities.fitThumb
import com.dorderio.app.utilities.ping
import com.dorderio.app.utilities.renderSvg
import com.dorderio.app.utilities.scaledThumbSizeListItems
import com.dorderio.app.utilities.setToolbarMode
import com.dorderio.app.utilities.test.elementPicker
import com.dorderio.app.utilities.userPrefs
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.util.fitWidth
import com.dorderio.core.util.onDone
import com.dorderio.core.util.doAsync as runAsync
import com.dorderio.core.util.scaleTo
import com.dorderio.core.util.setTooltipText
import com.dorderio.core.util.textString as textValue
import com.dorderio.core.util.normalized as toDisplayName
import com.dorderio.flyers.R
import resources.dp
import helpers.hideKeyboard
import common.put as savePreference
import resources.getString as string
import extensions.isAlive as allowActions
import com.dorderio.app.utilities.isOnline
import com.dorderio.core.util.toolbarActivity
import logging.logDebug
import logging.logException
import org.json.JSONArray
import org.json.JSONObject
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.backgroundColorResource
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.uiThread
import com.dorderio.app.fragments.editor.PickerRecyclerFragment as RecyclerFragment
import screens.UncategorizedPicker
import screens.clearLastSearch
import java.net.URLEncoder
import extensions.lifecycleActivity

/**
 * Subclasses supply parseElements and usually a reloadElements that fetches categories; this class
 * handles paging, caching, the header and binding.
 */
abstract class ElementPicker : RecyclerFragment<Licenseable>() {
    companion object {
        const val INITIAL_PAGE = 0
    }

    /**
     * An empty string means no category filter; the category is part of dataKey and of the request
     * URL.
     */
    var category = ""
    /**
     * Backing list for categoryOptions; when filled, index 0 is the "filter by category" label,
     * not a real category.
     */
    val categories = mutableListOf<String>()
    /**
     * Used in dataKey only when hasSearch() is true; it is kept across recreation through the
     * saved instance state.
     */
    var searchQuery = ""

    /**
     * firstPage is always passed as false by the default fetchElements callback.
     */
    abstract fun parseElements(array: JSONArray, json: JSONObject? = null, firstPage: Boolean = false): List<EditorElement>

    open fun getSearchDescription(): String? = null
    open fun getCategoriesDescription(): String? = null
    open fun hasSearch() = false

    /**
     * Called by fetchItems on refresh while no category options are known yet.
     */
    open fun reloadElements() = fetchCategories()

    override val pageSize get() = if (largeLayout) 50 else 30

    /**
     * Every picker except an UncategorizedPicker shows the category header row.
     */
    open val isCategoryPicker get() = this !is UncategorizedPicker

    /**
     * Builds the request from the folder, paging offset, page size, optional category and extra
     * params, then hands the JSON to the callback. dataKey is read when the call is made, so a
     * late response is cached under the key that was active when the request was sent.
     */
    fun fetchElements(
        refresh: Boolean,
        folder: String?,
        additionalParams: String = "",
        dataKey: String = this.dataKey,
        callback: (JSONObject?) -> Unit = { json ->
            if (allowActions) {
                // A null response or one without "data" is treated as an error: the error event is
                // shown only when the picker is visible, and paging stops.
                if (json != null && json.has("data")) {
                    val jsonArray = json.getJSONArray("data")

                    if (refresh)
                        // A refresh restarts the offset so the new page is counted from zero.
                        pagination.offset = 0

                    pagination.offset += jsonArray.length()
                    // A full page suggests more pages may follow; for example, with pageSize 30, a
                    // reply of 30 items gives offset 30 and hasMore true, while a reply of 12
                    // gives hasMore false.
                    pagination.hasMore = jsonArray.length() >= pageSize

                    if (jsonArray.length() > 0) {
                        val elements = parseElements(jsonArray, json, false)
                        logDebug("editorElement.size: ${elements.size}")

                        if (refresh) {
                            // A refresh replaces the cached list instead of appending, so stale
                            // pages from an earlier load are dropped.
                            Cache.elements[dataKey] = elements.toMutableList()
                            markRefreshed(dataKey)

                            // The results are applied to the visible list only if the user has not
                            // switched to another category or search in the meantime.
                            if (dataKey == this.dataKey)
                                setItems(elements)
                        } else {
                            val cached = Cache.elements[dataKey]
                            if (cached != null)
                                // Later pages extend the cached list in place, so cachedData()
                                // returns every page loaded so far for this key.
                                cached.addAll(elements)
                            else
                                logException(Exception("Broken pagination for key $dataKey, now is ${this.dataKey}"))

                            if (dataKey == this.dataKey)
                                addItems(elements)
                        }
                    } else
                        onNoMoreItems()
                } else {
                    if (visibleToUser) eventError()
                    onNoMoreItems()
                }

                refreshFinished()
            }
        }
    ) {
        // A refresh asks from INITIAL_PAGE; later pages start at the offset stored for this
        // dataKey.
        val from = if (refresh) INITIAL_PAGE else paginationFor(dataKey).offset
        // The current category is captured so the response handler can compare it with the
        // category selected when the reply arrives.
        val category = category
        // The category is URL-encoded, so "Food & Drink" becomes
        // "&where[category]=Food+%26+Drink"; an empty category adds nothing.
        val categoryParam = category.takeIf { it.isNotEmpty() }?.let { "&where[category]=${URLEncoder.encode(it, "utf-8")}" } ?: ""

        FirestarterK<JSONObject>(lifecycleActivity, "$folder?from=$from&limit=$pageSize$categoryParam$additionalParams") {
            // Ignore responses for a category that is no longer selected
            if (category == this.category)
                callback(it.result)
        }
    }

    // Dynamic parts =================================================

    override val dataKey: String
        get() =
            if (hasSearch() && searchQuery.isNotEmpty())
                "${super.dataKey}_search_$searchQuery"
            else if (category.isNotEmpty())
                "${super.dataKey}_$category"
            else
                super.dataKey

    /**
     * Closes the picker before sending the selection event with the chosen item.
     */
    open fun onElementSelected(item: Licenseable, v: View, position: Int) {
        dismissPicker()
        Event("cmdElementSelected", item).send(0L)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Restores the search text after recreation, before any view or dataKey is built from it.
        searchQuery = savedInstanceState?.getString("search_query", searchQuery) ?: searchQuery
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("search_query", searchQuery)
    }

    override fun hasRefresh() = true

    override fun hasPagination() = true

    override fun createView(savedInstanceState: Bundle?) {
        super.createView(savedInstanceState)

        val padding = dp(4)
        recyclerView.setPadding(padding, padding, padding, padding)

        // The arguments 2 and 3 are the view types getItemViewType returns for paid elements and
        // elements with an asset.
        setMaxRecycledViews(2)
        setMaxRecycledViews(3)
    }

    /**
     * Shows progress while a category picker is still loading its first category list.
     */
    override fun needsProgress() = (isCategoryPicker && categoryOptions.isEmpty() && isLoading) || super.needsProgress()

    /**
     * Only a refresh with no known categories triggers loading here; other refreshes and page
     * loads start no request in this method.
     */
    override fun fetchItems(refresh: Boolean) {
        if (refresh) {
            if (isCategoryPicker && categoryOptions.isEmpty())
                reloadElements()
        }
    }

    override fun spanCount() = defaultSpanCount()

    /**
     * One header row holds the category spinner and, if hasSearch(), the search field.
     */
    override fun headerCount() = if (isCategoryPicker) 1 else 0

    override fun spanFor(position: Int) =
        if ((isCategoryPicker || hasSearch()) && position == (if (isCategoryPicker) 1 else 0) - 1)
            1
        else
            -2

    /**
     * With no results, the empty text depends on whether the device is online.
     */
    override fun emptyText() = if (isOnline(lifecycleActivity)) R.string.no_results else R.string.please_check_your_connection

    /**
     * Reads the list cached for the current key, which includes search and category, so each
     * filter has its own cached pages.
     */
    override fun cachedData(): List<Licenseable> = Cache.elements[dataKey] ?: emptyList()

    // Header and footer =============================================

    var categoryOptions: List<String>
        get() =
            if (categories.isEmpty()) {
                // Categories are cached under the base key, so they are shared by all searches and
                // categories of this picker; the list is filled lazily on first read.
                Cache.namesByKey[super.dataKey]?.let {
                    categories += string(R.string.filter_by_category)
                    categories += it
                }

                categories
            } else
                categories
        set(value) {
            categories.clear()
            // The label is placed first so that spinner index 0 means "no category".
            categories += string(R.string.filter_by_category)
            categories += value

            // Saving to the cache lets a later instance fill categoryOptions without fetching
            // again.
            Cache.namesByKey[super.dataKey] = value.toMutableList()

            if (allowActions)
                // Position 0 is the header row, so rebinding it refreshes the spinner adapter with
                // the new options.
                notifyItemChanged(0)
        }

    inner class CategorySpinnerAndSearchViewHolder(v: View) : HeaderHolder(v) {
        /**
         * The adapter wraps the categories list itself, so bind only needs notifyDataSetChanged to
         * show later changes.
         */
        val adapter = ArrayAdapter<String>(v.context, R.layout.item_spinner, categoryOptions)
        val searchField = v.findViewById<View?>(R.id.etSearch) as? EditText

        override fun bind(position: Int) {
            searchField?.setText(searchQuery)

            adapter.notifyDataSetChanged()
        }

        init {
            adapter.setDropDownViewResource(R.layout.item_spinner_dropdown)

            val spinner = v.findViewById<Spinner>(R.id.sCategories)

            spinner.adapter = adapter
            spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                // Spinner callbacks also fire for programmatic selections, so the category is
                // compared first to avoid a redundant refresh.
                override fun onItemSelected(parent: AdapterView<*>?, v: View?, index: Int, id: Long) {
                    if (spinner.selectedItem != null) {
                        val newCategory = if (index > 0) spinner.selectedItem.toString() else ""
                        if (newCategory != category) {
                            category = newCategory
                            // Picking a real category clears the search, because dataKey gives
                            // search priority over category; going back to index 0 keeps the
                            // search text.
                            if (index > 0) {
                                searchQuery = ""
                                searchField?.setText(null)
                            }
                            refresh()
                        }
                    }
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {}
            }

            val cancelButton = v.findViewById<View?>(R.id.bCancel)
            elementPicker.button.clearSearchStickers.set(cancelButton)
            cancelButton?.setTooltipText(android.R.string.cancel)
            // Clears the search, hides the keyboard, removes the saved last search for this screen
            // and parent screen, then reloads.
            cancelButton?.setOnClickListener {
                searchQuery = ""
                searchField?.setText(null)
                searchField?.let { hideKeyboard(it) }
                searchField?.clearFocus()
                toolbarActivity?.setToolbarMode()
                val preferences = userPrefs
                // screen is asserted non-null here; the key prefix matches the one written in
                // onDone below.
                val key = StringBuilder("prefsKeyLastSearchFor_").append(screen!!.name).append('_')
                clearLastSearch(key, parentScreen?.screen?.name, preferences)
                refresh()
            }

            searchField?.setOnFocusChangeListener { view, hasFocus ->
                if (!hasFocus) {
                    // The keyboard and toolbar are only touched while the activity is still alive.
                    if (lifecycleActivity?.isDestroyed == false) {
                        hideKeyboard(view)
                        toolbarActivity?.setToolbarMode()
                    }
                }
            }

            searchField?.onDone {
                // Stores the new query and saves it per screen and parent screen as the last
                // search.
                searchQuery = textValue(searchField)

                savePreference(userPrefs, "prefsKeyLastSearchFor_${screen!!.name}_${parentScreen?.screen?.name}", searchQuery)

                // Resetting the spinner to index 0 clears the category, which makes the spinner
                // listener refresh; otherwise refresh is called directly, so it runs only once.
                if (spinner.selectedItemPosition > 0)
                    spinner.setSelection(0)
                else
                    refresh()
            }

            v.findViewById<View?>(R.id.bSearchSettings)?.let {
                val searchOptions = this@ElementPicker is SearchOptions
                val newVisibility = if (searchOptions) View.VISIBLE else View.GONE
                // Views are changed only when the visibility actually differs, so a rebound header
                // keeps its current setup.
                if (newVisibility != it.visibility) {
                    if (searchOptions) {
                        elementPicker.button.searchSettings.set(it)
                        (searchField?.layoutParams as? ViewGroup.MarginLayoutParams)?.marginEnd = 0

                        // The settings button is wired only when this picker implements
                        // SearchOptions.
                        it.setOnClickListener { (this@ElementPicker as SearchOptions).showSearchSettings() }
                    } else {
                        it.contentDescription = null
                        (searchField?.layoutParams as? ViewGroup.MarginLayoutParams)?.let { params -> params.marginEnd = params.marginStart }
                        it.setOnClickListener(null)
                    }

                    it.visibility = newVisibility
                }
            }

            // Accessibility descriptions come from the subclass and may be null.
            spinner.contentDescription = getCategoriesDescription()
            searchField?.contentDescription = getSearchDescription()
        }
    }

    override fun getItemLayout(viewType: Int) =
        when (viewType) {
            -2, -1 -> super.getItemLayout(viewType)
            // View type 1 is the header; its layout depends on whether search is offered.
            1 -> if (hasSearch()) R.layout.item_category_spinner_and_search else R.layout.item_category_spinner
            3 -> R.layout.item_element_unlocked // An element with an asset
            2 -> R.layout.item_element_locked // A paid element
            else -> R.layout.item_element
        }

    override fun createHolder(v: View, viewType: Int): RecyclerViewHolder<Licenseable> =
        when (viewType) {
            -2, -1 -> super.createHolder(v, viewType)
            1 -> CategorySpinnerAndSearchViewHolder(v)
            else -> ElementViewHolder(v)
        }

    // Items =========================================================

    override fun getItemViewType(position: Int): Int {
        // Paid takes precedence over having an asset, so a paid element with an asset still uses
        // the locked layout.
        return data[position].run {
            if (paid)
                2 // A paid element
            else if (asset != null)
                3 // An element with an asset
            else
                0
        }
    }

    override fun onItemClick(v: View, position: Int) {
        onElementSelected(data[position], v, position)
    }

    inner class ElementViewHolder(v: View) : ItemHolder(v, true) {
        val image: ImageView = v.findViewById(R.id.ivImage)
        val label: TextView = v.findViewById(R.id.tvLabel)
        val lockedLabel: TextView? = v.findViewById<View?>(R.id.tvLocked) as? TextView

        override fun bind(position: Int, item: Licenseable) {
            // The transition name joins the data key and position, so it differs between items of
            // one list and between lists.
            image.transitionName = "${dataKey}_$position"

            lockedLabel?.apply {
                // Label precedence: price, then subscription title, then business model name, then
                // the default pro label.
                if (item.priceCode != null) {
                    text = item.formattedPrice
                } else if (item.includedInSubscription) {
                    text = currentSubscription().title
                } else if (item.businessUpsell) {
                    text = item.model!!.toDisplayName()
                } else {
                    setText(R.string.pro_plus)
                }
            }

            image.setLayerType(View.LAYER_TYPE_HARDWARE, null)
            // Background and label visibility are reset first, because a recycled holder may still
            // show a previous item's state.
            image.backgroundColor = 0
            label.visibility = View.INVISIBLE

            if (item.thumbUrl.isNullOrBlank())
                // Without a thumbnail URL, the image height is allowed to wrap its content.
                image.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT

            val element = item as? EditorElement

            if (!item.thumbUrl.isNullOrBlank())
                // Loads the thumbnail sized from the best thumb version; if none exists, it uses
                // the known thumb size with rounded corners, or otherwise fits the recycler width.
                runAtPosition(position) {
                    fun ElementViewHolder.loadImage(pingOnFailure: Boolean) {
                        load(item.thumbUrl, image, holder = this,
                            prepare = { recycler, creator ->
                                val bestThumbVersion = item.getBestThumbVersion(largeLayout, true)
                                val size = bestThumbVersion?.let { scaledThumbSizeListItems(recycler, it.size, spacing = dp(4)) }

                                image.layoutParams.height = size?.height?.toInt() ?: ViewGroup.LayoutParams.WRAP_CONTENT

                                if (size != null)
                                    creator.scaleTo(size.width, size.height).centerCrop(Gravity.TOP or Gravity.START)
                                else {
                                    val thumbSize = item.thumbSize
                                    if (thumbSize != null && thumbSize.width >= 0f && thumbSize.height >= 0f)
                                        creator.fitThumb(item.thumbSize!!, recycler, cornerRadius = dp(8))
                                    else
                                        creator.fitWidth(recycler, cornerRadius = dp(8))
                                }
                            },
                            onCompleted = { holder, success ->
                                if (!success && position == holder.currentPosition) {
                                    // Only the first attempt may retry, and only for media flagged
                                    // as just created; every other failure shows a gray
                                    // background.
                                    if (pingOnFailure && item.thumbUrl != null) {
                                        val media = item as? Media
                                        if (media != null && media.justCreated) {
                                            // A freshly created thumbnail may not be available yet, so wait for it and retry once
                                            ping(item.thumbUrl!!, holder, condition = { pingHolder, _ ->
                                                val fragment = pingHolder.recycler?.fragment
                                                fragment != null && fragment.allowActions && position == pingHolder.currentPosition
                                            }) { pingHolder, found ->
                                                (item as Media).justCreated = false
                                                // After the ping, the media is no longer treated as
                                                // new and its asset is no longer marked as
                                                // processing, so a later failure won't ping again.
                                                item.asset?.processing = false

                                                if (position == pingHolder.currentPosition && found)
                                                    // Retries with pingOnFailure false, so at most one
                                                    // extra load is made for each bind.
                                                    pingHolder.loadImage(false)
                                            }
                                        } else
                                            holder.image.backgroundColorResource = R.color.gray8
                                    } else
                                        holder.image.backgroundColorResource = R.color.gray8
                                }
                            }
                        )
                    }

                    // The first load allows a single ping-and-retry on failure.
                    loadImage(true)
                }
            else if (element?.id == "id_color") {
                label.text = string(R.string.pick_a_color)
                label.visibility = View.VISIBLE
                // A pending network image request is cancelled so it cannot overwrite this
                // built-in tile.
                this@ElementPicker.cancelImageRequest(image)
                image.imageResource = R.drawable.background_thumb_pick_color
            } else if (element?.id == "id_transparent") {
                label.text = string(R.string.transparent)
                label.visibility = View.VISIBLE
                this@ElementPicker.cancelImageRequest(image)
                image.imageResource = R.drawable.background_thumb_transparent
            } else if (element != null && element.type == ElementType.shape) {
                // The SVG is rendered off the main thread; the result is used only if the fragment
                // is still active and the holder still shows this position.
                runAsync {
                    val shape = renderSvg(z1.b_2(element.svgString))
                    uiThread { holder ->
                        val recycler = holder.recycler
                        if (recycler != null) {
                            val fragment = recycler.fragment
                            if (fragment != null && fragment.allowActions && position == holder.currentPosition) {
                                holder.recycler?.cancelImageRequest(holder.image)
                                z1.d_2.b(holder.image)
                                holder.image.setImageDrawable(shape?.a())
                            }
                        }
                    }
                }
            } else {
                // An element with no URL and no known kind shows a gray tile, and the missing URL
                // is logged with its id.
                image.backgroundColorResource = R.color.gray8
                logException(Exception("Missing url for element id: ${element?.id}"))
            }
        }
    }
}
