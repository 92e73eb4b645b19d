package com.dorderio.app.fragments.editor

import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import com.dorderio.app.fragments.create.SearchOptions
import com.dorderio.app.Dorderio
import com.dorderio.app.model.Event
import com.dorderio.app.utilities.getBooleanOrTrue
import com.dorderio.app.utilities.isLoggedIn
import org.json.JSONException
import org.json.JSONObject
import java.net.URLEncoder
import com.dorderio.app.utilities.isOnline
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.app.model.paginationData
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.base.recycler.ScrollListener
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.fragment.RecyclerFragment
import com.dorderio.flyers.R
import com.squareup.picasso.RequestCreator
import kotlin.math.max

/**
 * The list the editor's element pickers are built on ([ElementPicker]): a [RecyclerFragment] whose
 * settings are asked of the picker as calls ([hasRefresh], [hasPagination], [spanCount],
 * [headerCount], [emptyText], [cachedData]), with a header row (the category spinner,
 * [HeaderHolder]) before the item rows ([ItemHolder]). It hears the app's events while it exists
 * ([onEventMainThread]).
 */
abstract class PickerRecyclerFragment<T> : RecyclerFragment<T>() {

    companion object {
        /** The view type of the header row */
        const val HEADER_VIEW_TYPE = 1

        /** The narrowest a column of a picker's grid gets, in dp */
        private const val MIN_COLUMN_WIDTH_DP = 150
    }

    //region Settings the picker answers

    /** Whether the list can be pulled to refresh */
    open fun hasRefresh(): Boolean = true

    /** Whether the items are fetched page by page */
    open fun hasPagination(): Boolean = false

    /** Whether the progress shows: while the first items load */
    open fun needsProgress(): Boolean = isLoading && items.isEmpty()

    /** The columns of the grid: as many as fit ([defaultSpanCount]) */
    open fun spanCount(): Int = defaultSpanCount()

    /** The rows before the items (the category header) */
    open fun headerCount(): Int = 0

    /** The span of the row at [position]; below 1 for the default one */
    open fun spanFor(position: Int): Int = if (isFullSpan(position)) spanCount else defaultSpan

    /** The text shown when nothing was found */
    open fun emptyText(): Int = R.string.no_results

    /** The items kept from an earlier fetch, shown before the list refreshes */
    open fun cachedData(): List<T> = emptyList()

    /** The columns that fit the screen, at least 2, each at least [MIN_COLUMN_WIDTH_DP] wide */
    fun defaultSpanCount(): Int = max(2, resources.configuration.screenWidthDp / MIN_COLUMN_WIDTH_DP)

    override fun isRefreshable(): Boolean = hasRefresh()

    override fun isSwipeEnabled(): Boolean = hasRefresh()

    /** Whether the items are fetched page by page ([hasPaginationEnabled]) */
    open val isPaginated: Boolean
        get() = hasPaginationEnabled()

    override val isPagingEnabled: Boolean
        get() = isPaginated

    /** Whether the items are pictures or videos (rather than texts) */
    open val isMediaContent: Boolean
        get() = false

    override val spanCount: Int
        get() = spanCount()

    override val headerCount: Int
        get() = headerCount()

    override fun getItemSpan(position: Int): Int = spanFor(position)

    override val emptyTextRes: Int
        get() = emptyMessageRes

    override val cache: List<T>
        get() = cachedItems()

    override fun getHeaderViewType(position: Int): Int = HEADER_VIEW_TYPE

    /** Called when the items set leave the list empty: the empty row shows ([showEmpty]) */
    open fun onListEmpty() = showEmpty()

    /**
     * The items the list shows out of those set ([items]); a picker may put others before, after
     * or in place of them.
     */
    open fun getShownItems(): List<T> = items

    /** Sets the items ([Recycler.setItems]), then shows those the picker shows of them ([getShownItems]) */
    override fun setItems(items: Collection<T>?) {
        super.setItems(items)
        val shown = getShownItems()
        if (shown != this.items) {
            val copy = ArrayList(shown)
            this.items.clear()
            this.items.addAll(copy)
            notifyDataSetChanged()
        }
        if (this.items.isEmpty())
            onListEmpty()
    }

    /** The items shown ([items]) */
    fun getElements(): List<T> = items

    /** Whether items were found under [dataKey] (in the list's cache of that key) */
    open fun hasResults(dataKey: String): Boolean = !com.dorderio.app.model.Cache.elements[dataKey].isNullOrEmpty()

    /** Whether more items can follow those shown: the list pages, and the last page was full */
    open val hasMore: Boolean
        get() = hasMoreItems() && paginationData.hasMore

    /** The number of items of a page ([pageSize]) */
    open fun pageSize(): Int = pageSize

    /** Whether the items are fetched page by page ([hasPagination]) */
    open fun hasPaginationEnabled(): Boolean = hasPagination()

    /** Whether paging may go on: for a signed-in user (a guest sees the first page only) */
    fun isPaginationDisabled(): Boolean = isLoggedIn

    /** A page of items starts loading; with [append], one after those shown */
    open fun onPageLoadStarted(append: Boolean) {}

    /** The number of items shown when the page after them was asked for; -1 before any */
    private var nextPageRequestedAt = -1

    /** Fetches the items from the first page ([onPageLoadStarted], [fetchItems]) */
    override fun fetchItems() {
        nextPageRequestedAt = -1
        onPageLoadStarted(false)
        fetchItems(true)
    }

    /**
     * Fetches the page after the items shown ([onPageLoadStarted], [fetchItems]), once for as many
     * items as are shown: it is asked for again only once that page came.
     */
    fun loadNextPage() {
        if (nextPageRequestedAt == items.size)
            return
        nextPageRequestedAt = items.size
        onPageLoadStarted(true)
        fetchItems(false)
    }

    /**
     * Follows the scrolling of the list: when the user scrolls down to the last half page of a list
     * that pages, and no page is loading, the next page is fetched ([loadNextPage]).
     */
    override fun createScrollListener(): RecyclerView.OnScrollListener = object : ScrollListener<T>(this) {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            if (dy > 0 && isPaginated && hasMore && !isDestroyed &&
                lastVisiblePosition >= headerCount + items.size - max(1, pageSize() / 2))
                loadNextPage()
        }
    }

    /**
     * The search of the marketplace for [query]: [limit] results of page [lastPage] (from 1) at the
     * picker's search path ([marketplacePath]).
     */
    open fun buildSearchQuery(query: String?, limit: Int, lastPage: Int): String =
        "${marketplacePath()}?search=${URLEncoder.encode(query.orEmpty(), "utf-8")}&page=$lastPage&size=$limit"

    /** The template's restrictions (the "argRestrictions" argument); null when there are none */
    val restrictions: JSONObject?
        get() = arguments?.getString("argRestrictions")?.let {
            try {
                JSONObject(it)
            } catch (e: JSONException) {
                null
            }
        }

    /** Whether the template's restrictions allow [function] (allowed when they don't say) */
    fun hasFunction(function: String): Boolean = restrictions?.getBooleanOrTrue(function) ?: true

    /** What the template allows for a background it adds (its restrictions, [restrictions]) */
    val backgroundPermissions: JSONObject?
        get() = restrictions

    /** The app's remote configuration; empty while none was fetched */
    val appConfig: JSONObject
        get() = Dorderio.getConfig() ?: JSONObject()

    /**
     * The list is set up with the screen's content ([initContent]); this restores its state (its
     * scroll position) from [savedInstanceState].
     */
    fun initRecycler(savedInstanceState: Bundle?) = onRestoreState(savedInstanceState)

    /** Fetches the items again while the user sees the picker */
    fun refreshIfVisible() {
        if (visibleToUser)
            refresh()
    }

    //endregion

    //region Settings of the online pickers (searching the server and the marketplace)

    /** The test key of the category drop-down */
    open val categoryKey: String
        get() = ""

    /** The test key of the search field */
    open val searchKey: String
        get() = ""

    /** The test key of the category drop-down of a sticker picker ([categoryKey]) */
    open val stickerCategoryKey: String
        get() = categoryKey

    /** The test key of the search field of a sticker picker ([searchKey]) */
    open val searchStickersKey: String
        get() = searchKey

    /** Whether the search options offer the picker's categories as search texts */
    open val createSearchStrings: Boolean
        get() = true

    /** The items shown when the list is set without new ones: those kept from before ([cachedData]) */
    open fun cachedItems(): List<T> = cachedData()

    /** The text shown when nothing was found; 0 for none ([emptyText]) */
    open fun emptyMessageRes(): Int = emptyText()

    /** The text shown when nothing was found ([emptyMessageRes]) */
    open val emptyMessageRes: Int
        get() = emptyMessageRes()

    /** The view type of the row shown when there are no items ([Recycler.VIEW_TYPE_EMPTY]) */
    open fun emptyViewType(): Int = Recycler.VIEW_TYPE_EMPTY

    override val emptyViewType: Int
        get() = emptyViewType()

    /** Whether the items must be fetched: none are shown, or they are older than allowed */
    open fun shouldFetch(): Boolean = items.isEmpty() || isDataTooOld()

    /** Fetches the categories to pick from; a picker without categories has none */
    open fun fetchCategories() {}

    /** The search text changed; with [resetResults] the items are fetched anew for it */
    open fun onSearchChanged(resetResults: Boolean) {
        if (resetResults)
            refresh()
    }

    /** Makes the row of [viewType] ([createHolder]) */
    open fun createRecyclerViewHolder(v: View, viewType: Int): RecyclerViewHolder<T> = createHolder(v, viewType)

    /** The text asking the user to sign in ([signInMessageRes]); empty for none */
    open fun signInText(): String = if (signInMessageRes != 0) getString(signInMessageRes) else ""

    /** Whether the picker also searches the stock-media marketplace */
    open fun supportsMarketplace(): Boolean = false

    /** Whether the marketplace is searched for stickers only */
    open fun stickersOnly(): Boolean = false

    /** The marketplace's search path for the picker's type of media */
    open fun marketplacePath(): String = SearchOptions.IMAGE_PATH

    /** Whether the marketplace results come page by page ([isPaginated]) */
    open fun supportsPaging(): Boolean = isPaginated

    /** Whether the picker can be searched ([shouldShowSearch]) */
    open fun supportsSearch(): Boolean = shouldShowSearch

    /** The key the items are kept under before a category or search is added to it */
    fun baseDataKey(): String = super.dataKey

    /** The key the items are kept under before a category or search is added to it */
    val baseDataKey: String
        get() = baseDataKey()

    //endregion

    //region Settings of the search and sign-in rows

    /** Whether the search field shows above the items: while searching is allowed */
    open val shouldShowSearch: Boolean
        get() = isSearchAllowed

    /** Whether the picker may search now: while the device is online */
    open val isSearchAllowed: Boolean
        get() = isOnline(context)

    /** The message asking the user to sign in for more of the picker's content; 0 for none */
    open val signInMessageRes: Int
        get() = 0

    //endregion

    //region State

    /** The items shown ([items]) */
    val data: List<T>
        get() = items

    /** Whether the screen is laid out for a large screen (600 dp wide or more at its narrowest) */
    val largeLayout: Boolean
        get() = resources.configuration.smallestScreenWidthDp >= 600 ||
            resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK >= Configuration.SCREENLAYOUT_SIZE_LARGE

    /** Whether the user sees the picker now */
    val visibleToUser: Boolean
        get() = userVisible && isResumed

    /** The items under [dataKey] were fetched just now ([updateDataAge]) */
    fun markRefreshed(dataKey: String = this.dataKey) = updateDataAge(dataKey)

    /** The last page came: no more items are asked for ([setLoadedAll]) */
    fun onNoMoreItems() = setLoadedAll(true)

    /** A fetch ended: the loading and refresh indicators stop ([finishLoading]) */
    fun refreshFinished() = finishLoading()

    /**
     * Closes the picker: the screen goes back one step, in the fragments when the picker was added
     * to their back stack, else in its activity's screens.
     */
    fun dismissPicker() {
        if (!isAdded)
            return
        val manager = parentFragmentManager
        if (manager.backStackEntryCount > 0 && !manager.isStateSaved)
            manager.popBackStack()
        else
            toolbarActivity?.tryPopCurrentScreen()
    }

    //endregion

    //region Events

    /** An event of the app, on the main thread; a picker reacts to those it knows */
    open fun onEventMainThread(event: Event) {}

    //endregion

    //region Images

    /**
     * Loads the image at [url] into [target] for the row [holder]: [prepare] sizes the request for
     * the list, [onCompleted] learns, for the holder, whether it loaded.
     */
    fun <H : RecyclerViewHolder<T>> load(
        url: String?,
        target: ImageView,
        holder: H,
        prepare: (Recycler<T>, RequestCreator) -> Unit,
        onCompleted: (H, Boolean) -> Unit
    ) {
        loadImage(url, target, null, null, holder, { creator -> prepare(this, creator) }) { success -> onCompleted(this, success) }
    }

    //endregion

    //region Rows

    /** A row before the items, bound by its position only */
    abstract inner class HeaderHolder(view: View) : RecyclerViewHolder<T>(this@PickerRecyclerFragment, view, false) {

        /** Shows the header at [position] */
        abstract fun bind(position: Int)

        final override fun bind(position: Int, item: T) = bind(position)

        override fun onPosition(position: Int) = bind(position)
    }

    /** An item row; a [clickable] one passes its taps to [onItemClick] */
    abstract inner class ItemHolder(view: View, clickable: Boolean = false) : RecyclerViewHolder<T>(this@PickerRecyclerFragment, view, clickable)

    //endregion
}

/** Cancels the image loading into [target] ([Recycler.cancelImageLoad]) */
fun Recycler<*>.cancelImageRequest(target: ImageView) = cancelImageLoad(target)

/** The position of the item the row shows now ([RecyclerViewHolder.itemPosition]) */
val RecyclerViewHolder<*>.currentPosition: Int
    get() = itemPosition
