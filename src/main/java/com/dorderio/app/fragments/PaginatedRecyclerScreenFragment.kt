package com.dorderio.app.fragments

import com.dorderio.app.model.isEmpty
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.app.fragments.create.OnlinePhotoPicker
import com.dorderio.app.fragments.library.BrandKitColors
import com.dorderio.app.model.getPaginationData
import com.dorderio.app.model.hasMorePages
import com.dorderio.app.utilities.isLoggedIn
import com.dorderio.app.utilities.signInAgainIfNeeded
import com.dorderio.core.base.runDelayed as postOnUi
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.fragment.RecyclerFragment
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.flyers.R
import extensions.isAlive
import kotlin.math.roundToInt

/**
 * Screen version of paginated loading. Pagination and the scroll listener are off for a signed-out
 * online picker.
 */
abstract class PaginatedRecyclerScreenFragment<T> : RecyclerFragment<T>() {
    var lastScrollTime = 0L
    var scrollVelocityX = 0.0
    var scrollVelocityY = 0.0

    var loadingPage = false
    var pageLoadPending = false

    /**
     * Auto-load follows the same rule as isPaginationDisabled.
     */
    override val isAutoLoadEnabled: Boolean get() = isPaginationDisabled

    override fun onItemsChanged(items: Collection<T>) {
        super.onItemsChanged(items)
        checkForNewPage()
    }

    fun checkForNewPage(post: Boolean = true) {
        fun check() {
            if (hasPaginationEnabled()) {
                if (!loadingPage) {
                    // Only BrandKitColors passes refreshOnce. At least three rows are expected per
                    // page, so 3 columns require 9 items.
                    if (hasMorePages(allowEmpty = (this as Any) is BrandKitColors, threshold = columnCount * 3, condition = { hasCachedPage() })) {
                        loadingPage = true
                        setLoading()

                        onNewPageLoaded()
                    }
                }
            }
        }
        if (post) postOnUi { check() } else check()
    }

    /**
     * By default a new page is loaded by fetching again. Subclasses decide which page fetchItems
     * asks for.
     */
    open fun onNewPageLoaded() {
        fetchItems(false)
    }

    open fun hasCachedPage(): Boolean = getPaginationData().hasCachedPage

    override fun fetchItems(reset: Boolean) {}

    /** Loads the list again from the network: its first page ([fetchItems]) */
    override fun refreshFromNetwork() = fetchItems(true)

    // View type -1 is the pagination footer
    override fun createViewHolder(view: View, viewType: Int): RecyclerViewHolder<T> = when (viewType) {
        -1 -> FooterViewHolder(view)
        else -> error("Must implement createViewHolder and only call super for viewType = Recycler.FOOTER_VIEW")
    }

    /**
     * The footer exists only while a page is loading, so its insert and removal in setLoading
     * match this count.
     */
    override val footerCount: Int get() = if (hasPaginationEnabled() && loadingPage) 1 else 0

    /** The pagination footer is view type -1, the one [createViewHolder] and [getItemLayout] make it with */
    override fun getFooterViewType(position: Int): Int = -1

    /** A list that shows folders ([showsFolders]) starts with their row, view type -2 */
    override val headerCount: Int get() = if (showsFolders()) 1 else super.headerCount

    override fun getHeaderViewType(position: Int): Int = if (showsFolders()) -2 else super.getHeaderViewType(position)

    override fun getItemLayout(viewType: Int): Int = when (viewType) {
        -1 -> R.layout.progress_pagination
        else -> error("Must implement getItemLayoutId and only call super for viewType = Recycler.FOOTER_VIEW")
    }

    open fun hasPaginationEnabled(): Boolean = isPaginationDisabled

    override fun canLoadMore() = super.canLoadMore() && !loadingPage
    override fun canLoadMoreItems(): Boolean = super.canLoadMoreItems() && isPaginationDisabled
    /**
     * This is true unless this is an online picker and the user is not logged in.
     */
    val isPaginationDisabled: Boolean get() = !isOnlinePicker || isLoggedIn
    open val isOnlinePicker: Boolean get() = this is OnlinePhotoPicker

    /** Whether the list is for signed-in users only: its empty view then asks to sign in (a signed-out online picker) */
    open fun isSignUpRequired(): Boolean = isOnlinePicker && !isLoggedIn

    override fun onRefresh() {
        // A signed-out online picker ends the refresh without fetching.
        if (isPaginationDisabled) {
            fetchItems(true)
        } else {
            onRefreshComplete()
        }
    }

    override fun refresh() {
        // The loading state is set before fetching so it is visible for the whole refresh.
        setLoading()
        onRefresh()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        checkForNewPage(false)
    }

    override fun onCreateRecyclerView(savedInstanceState: Bundle?) {
        super.onCreateRecyclerView(savedInstanceState)
        if (doInitialRefresh) {
            initialRefresh()
        }

        if (hasPaginationEnabled()) {
            // Without this listener, scrolling never triggers a page load.
            recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {

                override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                    if (dy > 0) {
                        if (rv.scrollState == RecyclerView.SCROLL_STATE_SETTLING && lastScrollTime > 0) {
                            val now = System.currentTimeMillis()
                            val elapsed = (now - lastScrollTime) / 1000.0
                            lastScrollTime = now
                            scrollVelocityX = dx / elapsed
                            scrollVelocityY = dy / elapsed
                        }

                        checkForNewPage(false)
                    } else if (dy < 0) {
                        scrollVelocityX = 0.0
                        scrollVelocityY = 0.0
                    }
                }

                override fun onScrollStateChanged(rv: RecyclerView, newState: Int) {
                    if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                        lastScrollTime = System.currentTimeMillis()
                        if (rv.canScrollHorizontally(1))
                            scrollVelocityX = 0.0
                        if (rv.canScrollVertically(1))
                            scrollVelocityY = 0.0
                    }
                }

            })
        }
        // For a signed-out online picker, the empty view becomes a sign-in prompt.
        if (isSignUpRequired()) {
            (emptyView as? TextView)?.setText(R.string.sign_in)
            emptyView?.setOnClickListener {
                signInAgainIfNeeded(null)
            }
        }
    }

    override fun setLoading(loading: Boolean) {
        if (loadingPage) {
            if (!loading)
                loadingPage = false

            emptyView?.visibility = if (loading || !isAutoLoadEnabled || !isEmpty) View.GONE else View.VISIBLE

            // Posted because this can run inside onScrolled, where RecyclerView rejects adapter
            // changes. The flag stops a second footer being inserted.
            if (loading && !pageLoadPending && isAlive) {
                recyclerView.post {
                    if (loadingPage && !pageLoadPending) {
                        pageLoadPending = true
                        notifyItemInserted(items.size)
                    }
                }
            } else if (!loading && pageLoadPending) {
                pageLoadPending = false
                notifyItemRemoved(items.size)
            }
        } else
            super.setLoading(loading)
    }

    override fun addItemsAt(index: Int, items: Collection<T>) {
        // Read before onRefreshComplete so the fling below still knows this batch was a page.
        val pageLoad = loadingPage
        if (pageLoad)
            onRefreshComplete()

        super.addItemsAt(index, items)

        // The new page may still not fill the screen, so another check is queued.
        checkForNewPage()

        // Keep half of the tracked scroll velocity to continue scrolling into the new page
        val sx = if (pageLoad) scrollVelocityX / 2.0 else 0.0
        val sy = if (pageLoad) scrollVelocityY / 2.0 else 0.0

        // Only forward velocity carries on. For example, 1200 px/s becomes a 600 px/s fling, and
        // the next batch halves it again.
        if (sx > 0 || sy > 0) {
            scrollVelocityX = sx
            scrollVelocityY = sy

            if (isAlive)
                recyclerView.fling(sx.roundToInt(), sy.roundToInt())
        }
    }

    //region What the template screens decide for themselves

    /** The line the screen shows under its title; none by default */
    open val subtitle: String?
        get() = null

    /** Whether the list refreshes from the network when it is first shown ([doInitialRefresh]) */
    open fun refreshOnCreate(): Boolean = true

    override fun doInitialRefreshFromNetwork(): Boolean = refreshOnCreate()

    /** Whether the list draws dividers between its rows ([isDividerEnabled]) */
    open fun showsDividers(): Boolean = false

    override fun isDividerEnabled(): Boolean = showsDividers()

    /** Whether the items are fetched page by page ([isPagingEnabled]) */
    open fun supportsPagination(): Boolean = false

    override val isPagingEnabled: Boolean
        get() = supportsPagination()

    /** Whether more items follow those shown, to be fetched as a next page ([hasMoreItems]) */
    open fun hasMoreToLoad(): Boolean = super.hasMoreItems()

    override fun hasMoreItems(): Boolean = hasMoreToLoad()

    /** Whether the list is scrolled to within half a page of its last item */
    val isNearEnd: Boolean
        get() = items.isNotEmpty() && lastVisiblePosition >= getViewPosition(items.size - 1) - pageSize / 2

    /** Whether the next page should be fetched now: more follow and the list is near its end */
    open fun shouldLoadMore(): Boolean = hasMoreToLoad() && isNearEnd

    /** Set when the items are to be fetched again whenever the screen comes back ([needsRefresh]) */
    var alwaysRefresh = false

    /** Whether the items are stale and are to be fetched again ([needsRefresh]) */
    open fun shouldRefresh(): Boolean = isDataTooOld()

    override val needsRefresh: Boolean
        get() = alwaysRefresh || needsRefresh()

    /** Same as [shouldRefresh], for the lists that override this name */
    open fun needsRefresh(): Boolean = shouldRefresh()

    /** Whether the screen keeps checking its items while something shown on them is in progress */
    open fun shouldPoll(): Boolean = false

    /** Whether the pool of recycled rows outlives the list's view, as when nested lists share it */
    open fun keepsViewPool(): Boolean = false

    /** Whether the list takes part in the nested scrolling of the app bar around it */
    open fun hasNestedScrolling(): Boolean = true

    /** Whether the screen can be searched from the app bar's search action */
    override fun isSearchable(): Boolean = this is common.FolderRecycler

    /** The second line of the row of [item]; none by default */
    open fun getItemSubtitle(item: T): String? = null

    /** The items were loaded and shown ([onAfterDataLoaded]) */
    open fun onItemsLoaded() {}

    override fun onAfterDataLoaded() {
        super.onAfterDataLoaded()
        onItemsLoaded()
    }

    /** The screen became visible to the user, or stopped being so ([onUserVisibilityChanged]) */
    open fun onVisibilityChanged(isVisibleToUser: Boolean) {}

    override fun onUserVisibilityChanged(visible: Boolean) {
        super.onUserVisibilityChanged(visible)
        onVisibilityChanged(visible)
    }

    /** The screen this one is shown inside (a pager's page, for example); null for a screen of its own */
    val containerScreen: ScreenFragment?
        get() = parentScreen

    /** How many screens were opened on top of the first one of the activity (its back stack) */
    val nestingLevel: Int
        get() = toolbarActivity?.supportFragmentManager?.backStackEntryCount ?: 0

    /** Ends a refresh ([onRefreshComplete]) */
    fun onRefreshDone() = onRefreshComplete()

    /** Makes every row again, as the items look different now (a plan was unlocked, for example) */
    fun recreateItems() = recreateLayoutManager(recreateAdapter = true)

    /** The list's layout manager ([layoutManager]) */
    val layoutManager2: RecyclerView.LayoutManager?
        get() = layoutManager

    /**
     * Puts [item] at [position], or removes the item there when [item] is null; the removed or
     * inserted item, or null when nothing changed ([remove], [add]).
     */
    fun removeItem(position: Int, item: T?): T? =
        if (item == null) super.remove(position) else item.also { add(position, it) }

    //endregion

    //region The list's settings under the names the project and template lists override

    /** The columns of the list ([spanCount]) */
    override val spanCount: Int
        get() = spanCount()

    /** Same as [spanCount]: one column unless the list says */
    open fun spanCount(): Int = super.spanCount

    /** The layout of the row shown when the list is empty ([emptyLayoutId]) */
    override val emptyLayoutId: Int
        get() = emptyLayoutId()

    /** Same as [emptyLayoutId] */
    open fun emptyLayoutId(): Int = super.emptyLayoutId

    /**
     * The items shown at once from the cache ([cache]): those kept from an earlier load ([getCachedProjects]), which the
     * list's setItems completes (the PROJECTS list adds its video projects there, so its [cachedItems], which hold them
     * already, would show them twice)
     */
    override val cache: List<T>
        get() = getCachedProjects()

    /** Same as [cache] */
    open fun cachedItems(): List<T> = super.cache

    /** The key the list's data is kept and stamped under ([dataKey]) */
    override val dataKey: String
        get() = cacheKey()

    /** Same as [dataKey]: the class's name unless the list says */
    open fun cacheKey(): String = super.dataKey

    /** Same as [cacheKey], for the lists that read or override the property */
    open val cacheKey: String
        get() = cacheKey()

    /** The name the shared element transitions from the list's rows start with: its [cacheKey] */
    open val transitionName: String
        get() = cacheKey()

    /** The text shown when the list is empty ([emptyTextRes]) */
    override val emptyTextRes: Int
        get() = emptyMessageResId

    /** Same as [emptyTextRes] */
    open val emptyMessageResId: Int
        get() = getEmptyTextId()

    /** Same as [emptyTextRes] */
    open fun getEmptyTextId(): Int = super.emptyTextRes

    /** Loads a page of the items, the first one again when [isRefresh] ([fetchItems]) */
    open fun onPageLoadStarted(isRefresh: Boolean) = fetchItems(isRefresh)

    /** The page asked for came: the list no longer shows it loading and its refresh ends */
    fun onPageLoadFinished() {
        setLoading(false)
        onRefreshComplete()
    }

    /** Whether every page of the items was loaded ([hasMoreItems]) */
    open fun hasLoadedAll(): Boolean = !hasMoreItems()

    /** The view casting the shadow under the app bar while the list is scrolled ([elevationView]); the screen's own by default */
    open fun shadowView(): View? = super.elevationView

    override val elevationView: View?
        get() = shadowView()

    /** The colours of the pull-to-refresh indicator; null keeps the list's own */
    open fun swipeRefreshColors(): IntArray? = null

    /** The list's content was set up ([initContent]); the screen adds its own views here */
    open fun onCreateContent(savedInstanceState: Bundle?) {}

    override fun initContent(savedInstanceState: Bundle?) {
        super.initContent(savedInstanceState)
        swipeRefreshColors()?.let { colors -> swipeRefreshLayout?.setColorSchemeColors(*colors) }
        onCreateContent(savedInstanceState)
        initViews(savedInstanceState)
    }

    /** Same as [onCreateContent], for the lists that set their views up under this name */
    open fun initViews(savedInstanceState: Bundle?) {}

    //endregion

    //region What the project lists decide for themselves

    /** The item [item] was tapped ([onItemClick] with its row) */
    open fun onItemClick(item: T) {}

    override fun onItemClick(v: View, position: Int) {
        items.getOrNull(position)?.let { onItemClick(it) }
    }

    /** The item [item] was taken out of the list ([remove]) */
    open fun onItemRemoved(item: T) {}

    override fun remove(position: Int): T? = super.remove(position)?.also { onItemRemoved(it) }

    /** Back was pressed while the screen is shown: true when the screen handled it ([handleBackPressed]) */
    open fun onBackPressed(): Boolean = super.handleBackPressed()

    override fun handleBackPressed(): Boolean = onBackPressed()

    /** Whether the screen shows the app's add button while it is shown; not by default */
    open fun shouldShowFab(): Boolean = false

    /** How the list lets items be dragged onto its folders: 0 not at all, above 0 when it does */
    open val folderDropMode: Int
        get() = 0

    /** Whether the list can be refreshed: refreshing is on and it isn't loading */
    open fun canRefresh(): Boolean = isRefreshEnabled && !isLoading

    /** Whether the list is to be refreshed now, as when the screen comes back ([canRefresh]) */
    open fun canRefreshNow(): Boolean = canRefresh()

    /** Whether the screen adds its menu to the app bar ([hasMenu]) */
    open fun usesOptionsMenu(): Boolean = true

    override fun hasMenu(): Boolean = usesOptionsMenu() && super.hasMenu()

    /** Whether the empty view's action (such as "create") is hidden; not by default */
    open fun emptyActionHidden(): Boolean = false

    /** Whether the list shows the folders of its items above them; not by default */
    open fun showsFolders(): Boolean = false

    /** The holder of the row shown when a search or folder finds nothing; null for the list's default one */
    open fun createNoResultsViewHolder(v: View, viewType: Int): RecyclerViewHolder<*>? = null

    @Suppress("UNCHECKED_CAST")
    override fun createEmptyViewHolder(v: View, viewType: Int): RecyclerViewHolder<T>? =
        createNoResultsViewHolder(v, viewType) as RecyclerViewHolder<T>?

    /**
     * The row shown in place of items when there are none: its text ([textView]) says why, or is
     * empty ([clear]) while the list loads.
     */
    abstract inner class NoItemsViewHolder(v: View) : PlaceholderViewHolder(v) {
        /** The row's text */
        val textView: TextView
            get() = tvText ?: throw IllegalStateException("The empty row of ${this@PaginatedRecyclerScreenFragment.javaClass.simpleName} has no text")

        /** Empties the row */
        open fun clear() {
            textView.text = null
        }

        /** Fills the row with the list's empty text ([emptyTextRes]) */
        open fun bind() {
            val res = emptyTextRes
            if (res != 0) textView.setText(res) else clear()
        }

        override fun refreshText() {
            if (isLoading) clear() else bind()
        }
    }

    /** A page of items came from the server as [array], under [dataKey]; [refresh] when it replaces those shown */
    open fun onItemsLoaded(refresh: Boolean, dataKey: String, array: org.json.JSONArray) = onItemsLoaded()

    //endregion

    //region What the project lists (Projects) decide for themselves about their pages

    /** Inserts [items] at [position] ([addAll]) */
    open fun insertItems(position: Int, items: Collection<T>) {
        addAll(position, items)
    }

    /** Whether the list keeps showing its rows while they are fetched again, until new ones replace them ([clearRv]); not by default */
    open fun retainsItems(): Boolean = false

    /** Whether the list fetches its items page after page ([loadPageIfNeeded], [refresh2Pages]); as [hasPaginationEnabled] says by default */
    open fun allowsPagination(): Boolean = hasPaginationEnabled()

    /** Whether the rows are drawn again each time the screen comes back ([notifiesOnResume]); not by default */
    open fun refreshesOnResume(): Boolean = false

    override val notifiesOnResume: Boolean
        get() = refreshesOnResume()

    /** The items kept for the list from an earlier load, shown at once; the list's cache by default ([cachedItems]) */
    open fun getCachedProjects(): List<T> = cachedItems()

    /**
     * Makes sure the list has loaded [page] pages: an empty list first shows the items kept for it
     * ([getCachedProjects]); then, unless a load is running, page 1 is fetched again ([refresh]) or
     * the next page is fetched ([onNewPageLoaded]) while the server has more.
     */
    open fun loadPageIfNeeded(page: Int) {
        val pagination = getPaginationData()
        if (isEmpty()) {
            val cached = getCachedProjects()
            if (cached.isNotEmpty())
                setItems(cached)
        }
        if (isLoading || loadingPage || pagination.currentPage >= page && !isEmpty())
            return
        if (page <= 1 || pagination.currentPage == 0) {
            refresh()
        } else if (allowsPagination() && pagination.hasMore) {
            loadingPage = true
            setLoading()
            onNewPageLoaded()
        }
    }

    /**
     * Fetches the next page, replacing the rows shown when [refresh] (no page is loaded yet). Once
     * a page is shown the list checks for another ([checkForNewPage]), so a refresh that doesn't
     * fill the screen goes on to a second page. A list that doesn't page ([allowsPagination]) only
     * ends the load when asked for a further page.
     */
    open fun refresh2Pages(refresh: Boolean) {
        if (refresh || allowsPagination())
            fetchItems(refresh)
        else
            onPageLoadFinished()
    }

    /**
     * The items kept under [dataKey] are fetched again to be replaced: when that is this list's
     * key ([cacheKey]) and it doesn't keep its rows meanwhile ([retainsItems]), its rows are
     * emptied at once.
     */
    open fun clearRv(dataKey: String) {
        if (dataKey == cacheKey() && !retainsItems() && !isEmpty())
            setItems(emptyList())
    }

    //endregion

    inner class FooterViewHolder(view: View) : ViewHolder(view)
}
