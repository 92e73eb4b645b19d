package com.dorderio.core.base.recycler

import android.annotation.SuppressLint
import android.app.Activity
import android.content.res.Configuration
import android.os.Bundle
import android.view.InflateException
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.annotation.Dimension
import androidx.annotation.LayoutRes
import androidx.annotation.StringRes
import androidx.core.view.children
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.RecyclerConfig
import resources.accentColor
import resources.appBarElevation
import resources.color as colorOf
import resources.dimen
import resources.displayWidth
import resources.dp as dpToPx
import resources.primaryColor
import com.dorderio.core.base.runDelayed as runOnMain
import resources.surfaceColor
import resources.attributeColor as themeColor
import com.dorderio.core.fragment.ScreenFragment
import extensions.hasView
import com.dorderio.core.util.intoWithCallback
import com.dorderio.core.util.intoWithProgress
import extensions.isActive as isAlive
import com.dorderio.core.util.launchSafely
import logging.logError
import logging.logException
import logging.logWarning
import com.dorderio.core.util.onGlobalLayout
import com.dorderio.core.util.onLaidOut
import com.dorderio.core.util.picasso
import com.dorderio.core.util.loadFile as requestFile
import com.dorderio.core.util.loadResource as requestResource
import com.dorderio.core.util.loadPath as requestUri
import com.dorderio.core.util.requestVideoThumbnail
import com.squareup.picasso.Picasso
import com.squareup.picasso.RequestCreator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex
import res.R
import java.io.File
import java.lang.ref.WeakReference
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.math.ceil
import kotlin.math.min

interface Recycler<T> : SwipeRefreshLayout.OnRefreshListener {

    val recyclerView: RecyclerView
    val fragment: Fragment?
    val activity: Activity?
    val toolbarActivity: ToolbarActivity?
    val items: MutableList<T>
    val emptyView: View?
    val swipeRefreshLayout: SwipeRefreshLayout?
    val scope: CoroutineScope
    val itemsLock: Mutex
    val loadLock: Mutex
    val inflater: LayoutInflater

    val isLoading: Boolean

    /** Sets [isLoading]; starts the loading by default */
    fun setLoading(loading: Boolean = true)
    var isScrolling: Boolean
    var refreshPending: Boolean
    var scrollPosition: Int
    var spanSizeLookup: GridLayoutManager.SpanSizeLookup?
    var smoothScroller: RecyclerView.SmoothScroller
    var liftOnScrollListener: RecyclerView.OnScrollListener?
    var refreshDataAge: Long

    /**
     * A stored value of zero or less reads as Long.MAX_VALUE.
     */
    var lastRefreshDataAge: Long
        get() = if (refreshDataAge > 0L) refreshDataAge else Long.MAX_VALUE
        set(value) {
            refreshDataAge = value
        }

    var adapter: RecyclerView.Adapter<*>?
        get() {
            val fragment = fragment
            // Once a fragment's view is gone, the getter yields null and the setter is ignored.
            // This keeps a dead view hierarchy from being touched.
            return if (fragment != null && !fragment.hasView()) null else recyclerView.adapter
        }
        set(value) {
            val fragment = fragment
            if (fragment == null || fragment.hasView()) recyclerView.adapter = value
        }

    var layoutManager: RecyclerView.LayoutManager?
        get() {
            val fragment = fragment
            return if (fragment != null && !fragment.hasView()) null else recyclerView.layoutManager
        }
        set(value) {
            val fragment = fragment
            if (fragment == null || fragment.hasView()) recyclerView.layoutManager = value
        }

    val dataKey: String
        get() = javaClass.simpleName

    val emptyText: String
        get() = ""

    @get:StringRes
    val emptyTextRes: Int
        get() = R.string.no_results

    val emptyLayoutId: Int
        get() = R.layout.item_empty

    val emptyViewType: Int
        get() = VIEW_TYPE_EMPTY

    val spanCount: Int
        get() = getItemWidthInColumns().takeIf { it > 0 } ?: 1

    /** The number of items that fit across the list, for a grid sized by its items; 0 when [spanCount] says */
    fun getItemWidthInColumns(): Int = columns

    /** The size of the list's view, in px */
    val viewSize: android.graphics.Point
        get() = android.graphics.Point(recyclerView.width, recyclerView.height)

    val headerCount: Int
        get() = if (hasHeader()) 1 else 0

    val footerCount: Int
        get() = 0

    @get:Dimension
    val spacing: Int
        get() = 0

    val cache: List<T>
        get() = initialItems

    /** The key the list of a folder's items is cached under; the list's [dataKey] unless it says */
    val folderKey: String
        get() = dataKey

    /** Whether added, moved and removed rows are animated */
    val animateLayoutChanges: Boolean
        get() = true

    val placeholders: List<T>?
        get() = null

    val restoredItems: List<T>?
        get() = null

    var scrollListener: RecyclerView.OnScrollListener?
        get() = RecyclerState.of(this).scrollListener ?: createScrollListener().also { RecyclerState.of(this).scrollListener = it }
        set(value) { RecyclerState.of(this).scrollListener = value }

    val supportsSelection: Boolean
        get() = false

    val isContentHidden: Boolean
        get() = false

    val isStaggered: Boolean
        get() = false

    val liftsAppBarOnScroll: Boolean
        get() = false

    val loadsAfterLayout: Boolean
        get() = false

    val clearsImagesOnRecycle: Boolean
        get() = false

    val notifiesOnResume: Boolean
        get() = false

    val ignoresCache: Boolean
        get() = false

    /** Whether the list shows its empty row while it has no items: when it shows its empty view ([showEmptyView]) */
    val emptyItemEnabled: Boolean
        get() = showEmptyView

    /** Whether the list shows its empty view while it has no items; see [emptyViewEnabled]. */
    val showEmptyView: Boolean
        get() = true

    val emptyViewEnabled: Boolean
        get() = showEmptyView

    val needsRefresh: Boolean
        get() = isDataTooOld()

    val isDestroyed: Boolean
        get() {
            val fragment = fragment
            return fragment != null && !fragment.isAlive()
        }

    val showsEmptyItem: Boolean
        get() = isEmpty() && emptyItemEnabled && !isContentHidden

    val hasPlaceholders: Boolean
        get() = placeholders != null

    val isShowingPlaceholders: Boolean
        get() {
            val placeholders = placeholders
            // The size check rejects cheaply before the element-wise list comparison.
            return placeholders != null && items.size == placeholders.size && items == this.placeholders
        }

    /** True while neither loading nor visibly refreshing. */
    val isIdle: Boolean
        get() {
            // Idle requires isLoading to be false. A refreshing swipe layout still counts as idle
            // when it is disabled.
            if (!isLoading) {
                val layout = swipeRefreshLayout
                if (layout == null || !layout.isRefreshing) return true
                if (swipeRefreshLayout?.isEnabled == false) return true
            }
            return false
        }

    val isComputingLayout: Boolean
        get() = try {
            recyclerView.isComputingLayout
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            logException(3, e)
            true
        }

    val firstCompletelyVisiblePosition: Int
        get() = when (val manager = layoutManager) {
            is LinearLayoutManager -> manager.findFirstCompletelyVisibleItemPosition()
            is StaggeredGridLayoutManager -> manager.findFirstCompletelyVisibleItemPositions(null).minOrNull() ?: -1
            else -> -1
        }

    val firstVisiblePosition: Int
        get() = when (val manager = layoutManager) {
            is LinearLayoutManager -> manager.findFirstVisibleItemPosition()
            is StaggeredGridLayoutManager -> manager.findFirstVisibleItemPositions(null).minOrNull() ?: -1
            else -> -1
        }

    val lastCompletelyVisiblePosition: Int
        get() = when (val manager = layoutManager) {
            is LinearLayoutManager -> manager.findLastCompletelyVisibleItemPosition()
            is StaggeredGridLayoutManager -> manager.findLastCompletelyVisibleItemPositions(null).maxOrNull() ?: -1
            else -> -1
        }

    val lastVisiblePosition: Int
        get() = when (val manager = layoutManager) {
            is LinearLayoutManager -> manager.findLastVisibleItemPosition()
            is StaggeredGridLayoutManager -> manager.findLastVisibleItemPositions(null).maxOrNull() ?: -1
            else -> -1
        }

    /** The first completely visible position, or else the middle of the visible range. */
    val currentPosition: Int
        get() {
            // Without a completely visible item, the middle of the visible range is used. For
            // example, first 4 and last 9 give ceil(13 / 2.0) = 7. When both are -1 the result
            // stays -1.
            var position = firstCompletelyVisiblePosition
            if (position <= -1) {
                val first = firstVisiblePosition
                position = ceil((lastVisiblePosition + first) / 2.0).toInt()
            }
            return position
        }

    fun fetchItems() = fetchItems(true)

    fun createViewHolder(v: View, viewType: Int): RecyclerViewHolder<T> = onCreateViewHolder(v, viewType)

    fun createHeaderViewHolder(v: View, viewType: Int): RecyclerViewHolder<T> = createViewHolder(v, viewType)

    /** The holder of the row shown when the list is empty ([emptyLayoutId]); null for the list's default one */
    fun createEmptyViewHolder(v: View, viewType: Int): RecyclerViewHolder<T>? = null

    @LayoutRes
    fun getItemLayoutId(viewType: Int): Int = getItemLayout(viewType)

    /**
     * Hidden content counts as empty even when items exist.
     */
    fun isEmpty(): Boolean = items.isEmpty() || isContentHidden

    fun getItemViewType(position: Int): Int = 0

    fun getHeaderViewType(position: Int): Int = VIEW_TYPE_HEADER

    fun getFooterViewType(position: Int): Int = VIEW_TYPE_FOOTER

    fun getMaxItemWidth(position: Int): Int = displayWidth(activity)

    fun getMinItemHeight(position: Int): Int = dpToPx(44)

    fun getItemTitle(position: Int): String? = null

    fun getChildElevation(child: View): Float = 0f

    fun isHeader(position: Int): Boolean = false

    fun shouldAnimateItem(position: Int): Boolean = false

    /**
     * Indexes items directly, so positions outside the list throw.
     */
    fun isFullSpan(position: Int): Boolean = isFullSpan(items[position])

    fun isFullSpan(item: T): Boolean = false

    /**
     * Shifts past headers and the empty item. For example, with 2 headers and no empty item, item
     * 3 is view 5. getItemPosition is the exact inverse.
     */
    fun getViewPosition(itemPosition: Int): Int = headerCount + itemPosition + if (showsEmptyItem) 1 else 0

    fun getItemPosition(viewPosition: Int): Int = viewPosition - headerCount - if (showsEmptyItem) 1 else 0

    fun onItemClick(v: View, position: Int) {
    }

    fun onItemLongClick(v: View, position: Int) {
    }

    fun createAdapter(): RecyclerView.Adapter<RecyclerViewHolder<T>> = RecyclerAdapter(this)

    /**
     * Grids below 2 spans use a linear manager. Staggered grids need no lookup, since full span is
     * set through layout params in setFullSpan.
     */
    fun createLayoutManager() {
        val manager: RecyclerView.LayoutManager
        if (spanCount < 2) {
            spanSizeLookup = null
            manager = CoordinatedLinearLayoutManager(this)
        } else if (isStaggered) {
            spanSizeLookup = null
            manager = CoordinatedStaggeredGridLayoutManager(this)
        } else {
            val gridManager = CoordinatedGridLayoutManager(this)
            manager = gridManager
            spanSizeLookup = RecyclerSpanSizeLookup(this)
            // The lookup is created and cached before being handed to the grid manager.
            spanSizeLookup!!.isSpanIndexCacheEnabled = true
            gridManager.spanSizeLookup = spanSizeLookup
        }
        layoutManager = manager
        setUpLayoutManager()
    }

    /** Sets the list up ([createView]) unless that was done already, as it is with the screen's content */
    fun setUpRecycler(savedInstanceState: Bundle?) {
        if (recyclerView.adapter == null)
            createView(savedInstanceState)
    }

    fun createView(savedInstanceState: Bundle?) {
        emptyView?.visibility = View.GONE
        emptyView?.setOnClickListener { onRefresh() }
        swipeRefreshLayout?.let { layout ->
            layout.setOnRefreshListener(this)
            layout.isEnabled = isSwipeEnabled()
            layout.setProgressViewOffset(false, 0, ToolbarActivity.progressOffset)
            layout.setProgressBackgroundColorSchemeColor(surfaceColor(layout))
            val context = layout.context
            // The first refresh colour is replaced with the accent colour when it equals the
            // primary colour.
            val accent = if (themeColor(context, R.attr.refresh1, colorOf(layout, R.color.refresh1))
                == primaryColor(layout.context)
            ) accentColor(layout.context) else null
            layout.setColorSchemeColors(
                accent ?: themeColor(layout.context, R.attr.refresh1, colorOf(layout, R.color.refresh1)),
                themeColor(layout.context, R.attr.refresh2, colorOf(layout, R.color.refresh2)),
                themeColor(layout.context, R.attr.refresh3, colorOf(layout, R.color.refresh3)),
                themeColor(layout.context, R.attr.refresh4, colorOf(layout, R.color.refresh4))
            )
        }
        recreateScrollListeners()
        smoothScroller = RecyclerSmoothScroller(this)
        // The layout manager is set before the adapter is created, and an existing adapter is
        // kept.
        createLayoutManager()
        val view = recyclerView
        // The view's own state saving is off. The scroll position is instead saved under
        // SCROLL_POSITION in saveInstanceState and restored below.
        view.isSaveEnabled = false
        view.itemAnimator = if (animateLayoutChanges) DefaultItemAnimator() else null
        if (clearsImagesOnRecycle) recyclerView.addRecyclerListener(RecycledViewListener<T>())
        if (view.adapter == null) view.adapter = createAdapter()
        view.addItemDecoration(RecyclerItemDecoration(this))
        view.setHasFixedSize(hasFixedSize())
        // View type 0 gets a pool of DEFAULT_MAX_RECYCLED_VIEWS (20).
        setMaxRecycledViews(0)
        // A negative position means none was saved. The current one is taken, minus one when the
        // empty item occupies a slot.
        if (scrollPosition < 0) scrollPosition = initialScrollPosition().takeIf { it > -1 }
            ?: (currentPosition - if (showsEmptyItem) 1 else 0)
        scrollPosition = savedInstanceState?.getInt(SCROLL_POSITION, scrollPosition) ?: scrollPosition
        // Restores only when there is content, with a 16 dp offset.
        if (scrollPosition > -1 && !isEmpty()) scrollToPosition(scrollPosition, dpToPx(16))
        setupDecorations()
        onCreateRecyclerView(savedInstanceState)
    }

    fun doRefresh() {
        setRefreshing()
        // The previous data age is kept before reload, which may call fetchItems and restamp it.
        lastRefreshDataAge = getDataAge()
        reload()
    }

    /**
     * Stale data is fetched. Otherwise a live recycler refills from cache. A destroyed one only
     * marks refreshPending.
     */
    fun reload() {
        if (isDataTooOld()) fetchItems()
        else if (!isDestroyed) {
            setItems()
            completeRefresh()
        } else refreshPending = true
    }

    /**
     * When destroyed, the stored age is reset to 0 so the next check treats the data as stale.
     */
    fun refresh() {
        if (!isDestroyed) doRefresh()
        else updateDataAge(age = 0L)
    }

    /** Called once a refresh of the list has ended; nothing by default */
    fun onRefreshed() {}

    /** Called once the list is set up and shows its items, for lists that act on it; nothing by default */
    fun onListReady() {}

    /**
     * The age is stamped only here, after a refresh completes on a live recycler.
     */
    fun completeRefresh() {
        if (!isDestroyed) {
            setRefreshing(false)
            scope.launchSafely {
                updateDataAge()
            }
            onLoadFinished()
        }
    }

    /** The list finished loading its items ([completeRefresh]); nothing by default */
    fun onLoadFinished() {
    }

    /** The position the list first shows when no position was saved; -1 for where it is */
    fun initialScrollPosition(): Int = -1

    fun setRefreshing(refreshing: Boolean = true) {
        scope.launchSafely {
            swipeRefreshLayout?.isRefreshing = refreshing
        }
    }

    override fun onRefresh() {
        doRefresh()
    }

    fun onResume() {
        fun loadCache(view: RecyclerView = recyclerView) {
            // A list that makes its items at once ([loadItems]) shows them, whatever the age of the data
            // kept under its key (another list of its kind may have stamped it); else its cache.
            setItems(loadItems() ?: if (ignoresCache) null else cache)
            // The empty view shows only when enabled, empty and not loading. setItems with a null
            // collection sets isLoading, so an ignored cache keeps it hidden.
            emptyView?.visibility = if (emptyViewEnabled && isEmpty() && !isLoading) View.VISIBLE else View.GONE
            // Staggered grids get one more full rebind 100 ms after their first layout.
            if (!loadsAfterLayout && spanCount > 1 && isStaggered) {
                view.onLaidOut(fragment) {
                    runOnMain(100L) {
                        notifyDataSetChanged()
                    }
                }
            }
            RecyclerConfig.dataHandler?.onItemsLoaded(this)
        }

        try {
            // Stale data refreshes. Real items are left as they are, optionally renotified. An
            // empty list or placeholders fall through to loading the cache.
            if (needsRefresh && doInitialRefresh) doRefresh()
            else if (!isEmpty() && !isShowingPlaceholders) {
                if (notifiesOnResume) notifyDataSetChanged()
            } else if (loadsAfterLayout) {
                // Set before waiting for layout, so the empty view and isIdle treat the screen as
                // loading meanwhile.
                setLoading(true)
                onLaidOut {
                    loadCache(this)
                }
            } else loadCache()
            // Cleared on every path that does not throw.
            refreshPending = false
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            logException(6, e)
        }
    }

    fun onPause() {
        setRefreshing(false)
        // Saved here so createView and saveInstanceState reuse it.
        scrollPosition = currentPosition
        swipeRefreshLayout?.let {
            it.destroyDrawingCache()
            it.clearAnimation()
        }
    }

    fun onConfigurationChanged(newConfig: Configuration) {
        // Without its view the list catches up when the view is made ([orientationChanged]).
        if (isDestroyed) RecyclerState.of(this).orientationChangePending = true
        if (!isDestroyed) {
            // Waits for the next global layout, so the rebuilt manager and adapter see the new
            // dimensions.
            recyclerView.onGlobalLayout(fragment) {
                recreateLayoutManager(true)
            }
        }
    }

    fun onDestroyView() {
        // Three separate try blocks, so a failure releasing one thing does not skip the others.
        try {
            recyclerView.children.map { recyclerView.getChildViewHolder(it) }.forEach { holder ->
                (holder as? ItemViewHolder<*>)?.let {
                    it.recycle()
                    it.forEachImage { image -> image.setImageDrawable(null) }
                    it.item = null
                }
            }
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            logException(6, e)
        }
        try {
            val screen = this as? ScreenFragment
            if (screen != null) screen.forEachImage { it.setImageDrawable(null) }
            else (this as? ToolbarActivity)?.forEachImage { it.setImageDrawable(null) }
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            logException(6, e)
        }
        try {
            adapter = null
            layoutManager = null
            emptyView?.setOnClickListener(null)
            swipeRefreshLayout?.setOnRefreshListener(null)
            // Cancels every image request that used the default tag, recyclerView.hashCode(), from
            // loadImage.
            picasso().cancelTag(recyclerView.hashCode())
            recyclerView.clearOnScrollListeners()
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            logException(6, e)
        }
    }

    fun saveInstanceState(outState: Bundle): Throwable? = try {
        outState.putInt(SCROLL_POSITION, scrollPosition)
        null
    } catch (e: Throwable) {
        if (e is CancellationException) throw e
        logException(6, e)
        e
    }

    fun recreateLayoutManager(recreateAdapter: Boolean = false, resetItems: Boolean = false) {
        var position = -1
        try {
            // Read before the manager is replaced, because the new manager has no position yet.
            position = firstCompletelyVisiblePosition
            if (position < 0) position = firstVisiblePosition
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            logException(6, e)
        }
        try {
            createLayoutManager()
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            logException(6, e)
        }
        if (recreateAdapter) adapter = createAdapter()
        if (resetItems) setItems() else notifyDataSetChanged()
        // Position 0 is not restored, since a fresh layout already starts at the top.
        if (position > 0) scrollToPosition(position, dimen(R.dimen.recreate_layout_manager_scroll_offset))
    }

    fun recreateScrollListeners() {
        val view = try {
            recyclerView
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            logException(2, e)
            null
        }
        if (view != null) {
            // Clearing also drops the lift listener. It is re-added only for a visible
            // ScreenFragment or a non-fragment host.
            view.clearOnScrollListeners()
            scrollListener?.let { view.addOnScrollListener(it) }
            val screen = fragment as? ScreenFragment
            if (screen == null || screen.isVisibleToUser) addLiftOnScroll()
        }
    }

    fun addLiftOnScroll() {
        if (!liftsAppBarOnScroll) return
        // The listener object is built once and reused across add and remove calls.
        if (liftOnScrollListener == null && !isDestroyed) {
            liftOnScrollListener = object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    val canScrollUp = recyclerView.canScrollVertically(-1)
                    val hasLiftableAppBar = toolbarActivity?.hasLiftableAppBar == true
                    val liftHandledByFragment = toolbarActivity?.liftHandledByFragment
                    // The activity lifts its own app bar only when it has a liftable one and the
                    // fragment does not handle lifting. Otherwise the pager, the parent pager and
                    // the shadow up to two screens above are used.
                    if (hasLiftableAppBar && liftHandledByFragment == false) {
                        toolbarActivity?.setAppBarLifted(canScrollUp)
                    }
                    if (!hasLiftableAppBar || liftHandledByFragment == true) {
                        (fragment as? ScreenFragment)?.let { screen ->
                            if (screen.pager?.liftAppBar(canScrollUp) != true) {
                                screen.parentScreen?.pager?.liftAppBar(canScrollUp)
                            }
                            val shadow = screen.shadow ?: screen.parentScreen?.shadow
                                ?: screen.parentScreen?.parentScreen?.shadow
                            shadow?.elevation = if (canScrollUp) appBarElevation() else 0f
                        }
                    }
                }
            }
        }
        if (!isDestroyed) {
            val error = try {
                recyclerView.addOnScrollListener(liftOnScrollListener!!)
                // A zero scroll syncs the lifted state at once, without waiting for the user to
                // scroll.
                liftOnScrollListener?.onScrolled(recyclerView, 0, 0)
                (fragment as? ScreenFragment)?.let { screen ->
                    val shadow = screen.shadow ?: screen.parentScreen?.shadow
                    if (shadow != null && shadow.id == R.id.vListShadow) shadow.visibility = View.VISIBLE
                }
                null
            } catch (e: Throwable) {
                if (e is CancellationException) throw e
                logException(6, e)
                e
            }
            // If attaching failed, the listener is dropped so the next call builds a new one.
            if (error != null) liftOnScrollListener = null
        }
    }

    fun removeLiftOnScroll(fromOnDestroy: Boolean = false) {
        // Outside destruction, the app bar and shadow are restored to the lifted look.
        if (!fromOnDestroy) {
            toolbarActivity?.updateAppBarShadow()
            (fragment as? ScreenFragment)?.let { screen ->
                if (screen.pager?.liftAppBar(true) != true) screen.parentScreen?.pager?.liftAppBar(true)
                (screen.shadow ?: screen.parentScreen?.shadow)?.elevation = appBarElevation()
            }
        }
        try {
            val view = recyclerView
            val listener = liftOnScrollListener ?: return
            view.removeOnScrollListener(listener)
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            logException(6, e)
        }
        // The listener is kept unless destroying, so addLiftOnScroll can attach it again.
        if (fromOnDestroy) liftOnScrollListener = null
    }

    fun updateLiftOnScroll() {
        if (!isDestroyed) liftOnScrollListener?.onScrolled(recyclerView, 0, 0)
    }

    fun onLaidOut(onLayout: RecyclerView.() -> Unit) {
        if (!isDestroyed) recyclerView.onLaidOut(fragment) { onLayout() }
    }

    fun requestLayout() {
        if (!isDestroyed && !isComputingLayout && recyclerView.isLaidOut) recyclerView.requestLayout()
    }

    /**
     * While the RecyclerView is computing layout, the block is retried every 10 ms. The weak
     * reference keeps pending posts from holding this recycler alive. A destroyed recycler drops
     * the block.
     */
    fun runWhenNotComputingLayout(block: Recycler<T>.() -> Unit) {
        if (isDestroyed) return
        if (isComputingLayout) {
            val reference = WeakReference(this)
            recyclerView.postDelayed({
                reference.get()?.runWhenNotComputingLayout(block)
            }, 10L)
        } else {
            try {
                block()
            } catch (e: Throwable) {
                if (e is CancellationException) throw e
                // Failures inside the block are logged, never propagated to the notifier.
                logException(6, e)
            }
        }
    }

    fun setMaxRecycledViews(viewType: Int, max: Int = DEFAULT_MAX_RECYCLED_VIEWS) {
        recyclerView.recycledViewPool.setMaxRecycledViews(viewType, max)
    }

    fun View.setFullSpan(fullSpan: Boolean) {
        (layoutParams as? StaggeredGridLayoutManager.LayoutParams)?.isFullSpan = fullSpan
    }

    fun View.fixOutOfBoundsViewMargin() {
        // For vertical lists, the margins are reduced by the RecyclerView padding so the view
        // reaches the edges. For example, padding 16 and margin 0 give margin -16.
        val staggeredManager = if (isStaggered) layoutManager as? StaggeredGridLayoutManager else null
        val orientation = staggeredManager?.orientation ?: (layoutManager as? LinearLayoutManager)?.orientation
        if (orientation == RecyclerView.VERTICAL) {
            (layoutParams as? ViewGroup.MarginLayoutParams)?.let {
                it.leftMargin -= recyclerView.paddingLeft
                it.rightMargin -= recyclerView.paddingRight
            }
        }
        // In a staggered grid such a view also spans all columns.
        if (staggeredManager != null) this.setFullSpan(true)
    }

    fun fixOutOfBoundsViewMarginFor(v: View) {
        v.fixOutOfBoundsViewMargin()
    }

    /**
     * The data is stale once now exceeds the stored age plus the max age. For example, an age of
     * 1,000,000 ms with the one hour default is stale after 4,600,000 ms.
     */
    fun isDataTooOld(dataKey: String = this.dataKey): Boolean {
        val now = System.currentTimeMillis()
        val age = getDataAge(dataKey)
        return now > age + (RecyclerConfig.dataHandler?.getMaxDataAge(dataKey) ?: DEFAULT_MAX_DATA_AGE)
    }

    /**
     * Without a data handler the age is 0, so isDataTooOld reports stale.
     */
    fun getDataAge(dataKey: String = this.dataKey): Long = RecyclerConfig.dataHandler?.getDataAge(dataKey) ?: 0L

    fun updateDataAge(dataKey: String = this.dataKey, age: Long = System.currentTimeMillis()) {
        RecyclerConfig.dataHandler?.setDataAge(dataKey, age)
    }

    /**
     * The default source is the cache unless ignoresCache. A null collection clears the list and
     * marks loading until fetched.
     */
    fun setItems(items: Collection<T>? = if (ignoresCache) null else cache) {
        if (items == null) {
            setLoading(true)
            scope.launchSafely {
                this@Recycler.items.clear()
                notifyDataSetChanged()
            }
        } else {
            // The ads a list mixes in ([insertAds]) come with the items.
            val shown = insertAds(items, true)
            scope.launchSafely {
                // The clear, refill and notify run in one launched block.
                this@Recycler.items.clear()
                this@Recycler.items.addAll(shown)
                notifyDataSetChanged()
                onItemsChanged(shown)
            }
        }
    }

    fun add(position: Int, item: T) {
        addOrRemove(position, item)
    }

    fun add(item: T) {
        // A single add without a position inserts at the top.
        add(0, item)
    }

    fun addAll(position: Int, items: Collection<T>) {
        // An empty collection changes nothing and sends no notification.
        if (!items.isEmpty()) {
            val size = this.items.size
            this.items.addAll(position, items)
            // `&&` binds before `||`. A full rebind happens for the first batch into a list with
            // no headers or footers, or when any new item is full span.
            if (size == 0 && headerCount == 0 && footerCount == 0 || items.any { isFullSpan(it) }) {
                notifyDataSetChanged()
            } else {
                notifyItemRangeInserted(position, items.size)
                updateFullSpans(position)
            }
            onItemsChanged(items)
        }
    }

    /** Adds [items], with the ads a list mixes in ([insertAds]), after those shown; null adds nothing */
    fun addAll(items: Collection<T>?) {
        if (items != null)
            addAll(this.items.size, insertAds(items, false))
    }

    fun set(position: Int, item: T): T {
        val previous = items.set(position, item)
        notifyItemChanged(position)
        return previous
    }

    fun remove(position: Int): T? = addOrRemove(position, null)

    fun remove(item: T): T? = remove(items.indexOf(item))

    /**
     * Matches are collected first, so removing does not disturb the iteration. Each match is
     * removed with its own notification.
     */
    fun removeAll(predicate: (T) -> Boolean): List<T> = items.filter(predicate).map { remove(it)!! }.toList()

    fun removeFirst(predicate: (T) -> Boolean): T? = items.firstOrNull(predicate)?.let { remove(it) }

    /**
     * Only the first match is replaced.
     */
    fun replaceWith(item: T, predicate: (T) -> Boolean): Boolean = items.firstOrNull(predicate)?.let {
        set(items.indexOf(it), item)
        true
    } ?: false

    fun replaceWithOrAdd(item: T, addToPosition: Int = 0, predicate: (T) -> Boolean) {
        if (!replaceWith(item, predicate)) add(addToPosition, item)
    }

    fun updateTo(item: T, moveToPosition: Int = 0, predicate: (T) -> Boolean): Boolean {
        val existing = items.firstOrNull(predicate) ?: return false
        // A single-item list is overwritten at 0 whatever moveToPosition is.
        if (items.size == 1) set(0, item)
        else {
            val index = items.indexOf(existing)
            if (index == moveToPosition) set(moveToPosition, item)
            else {
                items.removeAt(index)
                items.add(moveToPosition, item)
                // A moved item receives only a move notification.
                notifyItemMoved(index, moveToPosition)
            }
        }
        return true
    }

    fun updateToOrAdd(item: T, moveOrAddToPosition: Int = 0, predicate: (T) -> Boolean): Boolean {
        // Returns true only when the item was added, and false when an existing one was updated.
        return if (updateTo(item, moveOrAddToPosition, predicate)) false
        else {
            add(moveOrAddToPosition, item)
            true
        }
    }

    /** Inserts the item, or removes the one at the position when item is null. */
    private fun addOrRemove(position: Int, item: T?): T? {
        // Inserts when item is non-null and removes when it is null. Returns the removed item, the
        // inserted item, or null when nothing was removed.
        var result = item
        val remove = item == null
        // Removing at a position outside 0 until size changes nothing and returns null.
        if (remove && (position < 0 || items.size <= position)) return null
        // An insert with a negative position or one past the end appends. For example, position 7
        // in a list of 5 becomes index 5.
        val index = if (!remove && (position < 0 || items.size < position)) items.size else position
        // Captured before the list changes, so the empty item appearing or disappearing can be
        // detected afterwards.
        val showedEmptyItem = showsEmptyItem
        if (!remove) items.add(index, item!!)

        // Checks up to spanCount items after the index for a full span item. For example, with
        // spanCount 3 and index 2 in 10 items, it checks 3..5.
        fun isFollowedByFullSpan(): Boolean = spanCount > 1 && index < items.size - 1 &&
            (index + 1..min(items.size - 1, spanCount + index)).any { isFullSpan(it) }

        // A full rebind happens when removing the last remaining item, or when a full span item
        // follows in a grid. On insert it also happens for the first item when the empty item is
        // disabled, or when the new item is full span.
        val notifyAll = if (remove) items.size == 1 || isFollowedByFullSpan()
        else !showedEmptyItem && items.size == 1 && !emptyItemEnabled || isFullSpan(item!!) || isFollowedByFullSpan()

        var notifyPrevious = false
        if (remove) {
            // Evaluated before removeAt, so isFullSpan(index) tests the item being removed. In
            // that case the item before it is refreshed instead of calling updateFullSpans.
            notifyPrevious = !notifyAll && spanCount > 1 && position > 0 && isFullSpan(index)
            result = items.removeAt(index)
        }
        if (notifyAll) notifyDataSetChanged()
        else {
            if (remove) notifyItemRemoved(index) else notifyItemInserted(index)
            if (showsEmptyItem != showedEmptyItem) {
                // After a removal that empties the list, item position -1 maps through
                // getViewPosition to headerCount, the empty item's slot.
                if (remove) notifyItemInserted(-1) else notifyItemRemoved(1)
            }
            if (notifyPrevious) notifyItemChanged(index - 1) else updateFullSpans(index)
        }
        // The data handler is told about removals only, not inserts.
        if (remove) RecyclerConfig.dataHandler?.onItemRemoved(this)
        return result
    }

    /** Refreshes the item before the position when a full span item precedes it in a grid. */
    private fun updateFullSpans(position: Int): Throwable? = try {
        // Returns any failure instead of throwing, so inserts are not aborted by it.
        if (spanCount > 1 && position > 0) {
            val firstItemPosition = getItemPosition(firstVisiblePosition)
            if (position > firstItemPosition && (0..position).any { isFullSpan(it) }) {
                notifyItemChanged(position - 1)
            }
        }
        null
    } catch (e: Throwable) {
        if (e is CancellationException) throw e
        logException(3, e)
        e
    }

    fun notifyLayoutChanged() {
        (adapter as? RecyclerAdapter<T>)?.reset(this)
        recreateScrollListeners()
        recreateLayoutManager()
    }

    @SuppressLint("NotifyDataSetChanged")
    fun notifyDataSetChanged(updateAppBarShadow: Boolean = false) {
        runWhenNotComputingLayout {
            adapter?.notifyDataSetChanged()
            if (updateAppBarShadow) toolbarActivity?.updateAppBarShadow()
        }
    }

    fun notifyItemChanged(position: Int) {
        // Item positions are converted to view positions here, while the notifyView* methods take
        // view positions as given.
        notifyViewChanged(getViewPosition(position))
    }

    fun notifyItemChanged(item: T) {
        notifyItemChanged(items.indexOf(item))
    }

    fun notifyItemInserted(position: Int) {
        runWhenNotComputingLayout {
            adapter?.notifyItemInserted(getViewPosition(position))
        }
    }

    fun notifyItemRemoved(position: Int) {
        runWhenNotComputingLayout {
            adapter?.notifyItemRemoved(getViewPosition(position))
        }
    }

    fun notifyItemMoved(fromPosition: Int, toPosition: Int) {
        notifyViewMoved(getViewPosition(fromPosition), getViewPosition(toPosition))
    }

    fun notifyItemRangeChanged(positionStart: Int, itemCount: Int) {
        notifyViewRangeChanged(getViewPosition(positionStart), itemCount)
    }

    fun notifyItemRangeInserted(positionStart: Int, itemCount: Int) {
        notifyViewRangeInserted(getViewPosition(positionStart), itemCount)
    }

    fun notifyItemRangeRemoved(positionStart: Int, itemCount: Int) {
        notifyViewRangeRemoved(getViewPosition(positionStart), itemCount)
    }

    fun notifyViewChanged(viewPosition: Int) {
        runWhenNotComputingLayout {
            adapter?.notifyItemChanged(viewPosition)
        }
    }

    fun notifyViewMoved(fromPosition: Int, toPosition: Int) {
        runWhenNotComputingLayout {
            adapter?.notifyItemMoved(fromPosition, toPosition)
        }
    }

    fun notifyViewRangeChanged(viewPositionStart: Int, count: Int) {
        runWhenNotComputingLayout {
            adapter?.notifyItemRangeChanged(viewPositionStart, count)
        }
    }

    fun notifyViewRangeInserted(viewPositionStart: Int, count: Int) {
        runWhenNotComputingLayout {
            adapter?.notifyItemRangeInserted(viewPositionStart, count)
        }
    }

    fun notifyViewRangeRemoved(viewPositionStart: Int, count: Int) {
        runWhenNotComputingLayout {
            adapter?.notifyItemRangeRemoved(viewPositionStart, count)
        }
    }

    fun scrollToBottom() {
        smoothScrollToPosition(getViewPosition(items.lastIndex))
    }

    fun smoothScrollToPosition(viewPosition: Int) {
        if (viewPosition > -1 && !isDestroyed) {
            // isScrolling is set only for targets beyond 0, and cleared on a later main-thread
            // run.
            if (viewPosition > 0) isScrolling = true
            try {
                recyclerView.smoothScrollToPosition(viewPosition)
            } catch (e: Throwable) {
                if (e is CancellationException) throw e
                logException(5, e)
            }
            if (viewPosition > 0) {
                runOnMain {
                    isScrolling = false
                }
            }
        }
    }

    fun scrollToPosition(viewPosition: Int, offset: Int? = null) {
        if (viewPosition > 0 && !isDestroyed) isScrolling = true
        runOnMain {
            if (viewPosition > -1 && !isDestroyed) {
                try {
                    if (offset != null) {
                        // With an offset, only linear (including grid) and staggered managers
                        // scroll. Others do nothing.
                        when (val manager = layoutManager) {
                            is LinearLayoutManager -> manager.scrollToPositionWithOffset(viewPosition, offset)
                            is StaggeredGridLayoutManager -> manager.scrollToPositionWithOffset(viewPosition, offset)
                        }
                    } else {
                        recyclerView.scrollToPosition(viewPosition)
                    }
                } catch (e: Throwable) {
                    if (e is CancellationException) throw e
                    logException(5, e)
                }
            } else {
                isScrolling = false
            }
            if (viewPosition > 0) {
                runOnMain {
                    isScrolling = false
                }
            }
        }
    }

    fun cancelImageLoad(target: ImageView) {
        picasso().cancelRequest(target)
    }

    fun <C> loadImage(
        resourceId: Int,
        target: ImageView,
        progress: View? = null,
        tag: Any? = null,
        caller: C,
        modification: (Recycler<T>.(RequestCreator) -> Unit)? = null,
        callback: (C.(Boolean) -> Unit)? = null
    ) {
        if (isDestroyed) return
        // The default tag is recyclerView.hashCode(), so onDestroyView can cancel all of these at
        // once.
        val request = requestResource(resourceId).tag(tag ?: recyclerView.hashCode())
        modification?.invoke(this, request)
        if (progress != null) intoWithProgress(request, target, progress, caller, callback)
        else if (callback != null) intoWithCallback(request, target, caller, callback)
        else request.into(target)
    }

    fun loadImage(
        resourceId: Int,
        target: ImageView,
        progress: View? = null,
        tag: Any? = null,
        modification: (Recycler<T>.(RequestCreator) -> Unit)? = null,
        callback: (Recycler<T>.(Boolean) -> Unit)? = null
    ) {
        loadImage(resourceId, target, progress, tag, this, modification, callback)
    }

    fun <C> loadImage(
        resourceId: Int,
        target: ImageView,
        tag: Any? = null,
        caller: C,
        modification: Recycler<T>.(RequestCreator) -> Unit,
        callback: (C.(Boolean) -> Unit)? = null
    ) {
        loadImage(resourceId, target, null, tag, caller, modification, callback)
    }

    fun loadImage(
        resourceId: Int,
        target: ImageView,
        tag: Any? = null,
        modification: Recycler<T>.(RequestCreator) -> Unit,
        callback: (Recycler<T>.(Boolean) -> Unit)? = null
    ) {
        loadImage(resourceId, target, tag, this, modification, callback)
    }

    fun <C> loadImage(
        file: File?,
        target: ImageView,
        progress: View? = null,
        tag: Any? = null,
        caller: C,
        modification: (Recycler<T>.(RequestCreator) -> Unit)? = null,
        callback: (C.(Boolean) -> Unit)? = null
    ) {
        if (isDestroyed) return
        val request = requestFile(file).tag(tag ?: recyclerView.hashCode())
        modification?.invoke(this, request)
        if (progress != null) intoWithProgress(request, target, progress, caller, callback)
        else if (callback != null) intoWithCallback(request, target, caller, callback)
        else request.into(target)
        // A null file with a progress view hides the progress after the request is dispatched.
        if (file == null && progress != null) progress.visibility = View.INVISIBLE
    }

    fun loadImage(
        file: File?,
        target: ImageView,
        progress: View? = null,
        tag: Any? = null,
        modification: (Recycler<T>.(RequestCreator) -> Unit)? = null,
        callback: (Recycler<T>.(Boolean) -> Unit)? = null
    ) {
        loadImage(file, target, progress, tag, this, modification, callback)
    }

    fun <C> loadImage(
        file: File?,
        target: ImageView,
        tag: Any? = null,
        caller: C,
        modification: Recycler<T>.(RequestCreator) -> Unit,
        callback: (C.(Boolean) -> Unit)? = null
    ) {
        loadImage(file, target, null, tag, caller, modification, callback)
    }

    fun loadImage(
        file: File?,
        target: ImageView,
        tag: Any? = null,
        modification: Recycler<T>.(RequestCreator) -> Unit,
        callback: (Recycler<T>.(Boolean) -> Unit)? = null
    ) {
        loadImage(file, target, tag, this, modification, callback)
    }

    fun <C> loadImage(
        uri: String?,
        target: ImageView,
        progress: View? = null,
        tag: Any? = null,
        caller: C,
        modification: (Recycler<T>.(RequestCreator) -> Unit)? = null,
        callback: (C.(Boolean) -> Unit)? = null
    ) {
        if (isDestroyed) return
        // requestUri never receives null or blank text.
        val source = if (uri == null || uri.trim().isEmpty()) "INVALID" else uri
        val screen = fragment as? ScreenFragment
        // Priority is normal when this screen, or its parent, sits in a pager and is not visible.
        // Otherwise it is high.
        val priority = if (screen != null) {
            if (screen.pager == null || screen.isVisibleToUser) {
                val parent = screen.parentScreen
                if (parent == null || parent.pager == null || parent.isVisibleToUser) Picasso.Priority.HIGH
                else Picasso.Priority.NORMAL
            } else Picasso.Priority.NORMAL
        } else Picasso.Priority.HIGH
        val request = requestUri(source, priority).tag(tag ?: recyclerView.hashCode())
        modification?.invoke(this, request)
        if (progress != null) intoWithProgress(request, target, progress, caller, callback)
        else if (callback != null) intoWithCallback(request, target, caller, callback)
        else request.into(target)
    }

    fun loadImage(
        uri: String?,
        target: ImageView,
        progress: View? = null,
        tag: Any? = null,
        modification: (Recycler<T>.(RequestCreator) -> Unit)? = null,
        callback: (Recycler<T>.(Boolean) -> Unit)? = null
    ) {
        loadImage(uri, target, progress, tag, this, modification, callback)
    }

    fun <C> loadImage(
        uri: String?,
        target: ImageView,
        tag: Any? = null,
        caller: C,
        modification: Recycler<T>.(RequestCreator) -> Unit,
        callback: (C.(Boolean) -> Unit)? = null
    ) {
        loadImage(uri, target, null, tag, caller, modification, callback)
    }

    fun loadImage(
        uri: String?,
        target: ImageView,
        tag: Any? = null,
        modification: Recycler<T>.(RequestCreator) -> Unit,
        callback: (Recycler<T>.(Boolean) -> Unit)? = null
    ) {
        loadImage(uri, target, tag, this, modification, callback)
    }

    fun <C> loadVideoThumbnail(
        path: String,
        target: ImageView,
        progress: View? = null,
        time: Long = 0L,
        tag: Any? = null,
        caller: C,
        modification: (Recycler<T>.(RequestCreator) -> Unit)? = null,
        callback: (C.(Boolean) -> Unit)? = null
    ) {
        if (isDestroyed) return
        val request = requestVideoThumbnail(path, time).tag(tag ?: recyclerView.hashCode())
        modification?.invoke(this, request)
        if (progress != null) intoWithProgress(request, target, progress, caller, callback)
        else if (callback != null) intoWithCallback(request, target, caller, callback)
        else request.into(target)
    }

    fun loadVideoThumbnail(
        path: String,
        target: ImageView,
        progress: View? = null,
        time: Long = 0L,
        tag: Any? = null,
        modification: (Recycler<T>.(RequestCreator) -> Unit)? = null,
        callback: (Recycler<T>.(Boolean) -> Unit)? = null
    ) {
        loadVideoThumbnail(path, target, progress, time, tag, this, modification, callback)
    }

    fun <C> loadVideoThumbnail(
        path: String,
        target: ImageView,
        time: Long = 0L,
        tag: Any? = null,
        caller: C,
        modification: (Recycler<T>.(RequestCreator) -> Unit)? = null,
        callback: (C.(Boolean) -> Unit)? = null
    ) {
        loadVideoThumbnail(path, target, null, time, tag, caller, modification, callback)
    }

    fun loadVideoThumbnail(
        path: String,
        target: ImageView,
        time: Long = 0L,
        tag: Any? = null,
        modification: (Recycler<T>.(RequestCreator) -> Unit)? = null,
        callback: (Recycler<T>.(Boolean) -> Unit)? = null
    ) {
        loadVideoThumbnail(path, target, time, tag, this, modification, callback)
    }

    //region Members the app's lists call or override under their own names

    /*
     * The app's lists name several members differently; the names of one thing lead to each other,
     * so that a list overrides the one it knows: the row layout ([getItemLayoutId] ...
     * [getLayoutId]) and the fetch ([fetchItems] ... [createItems]) are chains that end in a
     * default. State a host doesn't keep itself is kept for it ([RecyclerState]).
     */

    /** Same as [getItemLayoutId] */
    @LayoutRes
    fun getItemLayout(viewType: Int): Int = itemLayoutId(viewType)

    /** Same as [getItemLayoutId] */
    @LayoutRes
    fun itemLayoutId(viewType: Int): Int = getLayoutRes(viewType)

    /** Same as [getItemLayoutId] */
    @LayoutRes
    fun getLayoutRes(viewType: Int): Int = getItemLayoutRes(viewType)

    /** Same as [getItemLayoutId] */
    @LayoutRes
    fun getItemLayoutRes(viewType: Int): Int = getItemLayoutResId(viewType)

    /** Same as [getItemLayoutId] */
    @LayoutRes
    fun getItemLayoutResId(viewType: Int): Int = getLayoutResourceForViewType(viewType)

    /** Same as [getItemLayoutId] */
    @LayoutRes
    fun getLayoutResourceForViewType(viewType: Int): Int = getLayoutId(viewType)

    /** The layout of the rows of [viewType]: the last name of the row layout; a list gives one */
    @LayoutRes
    fun getLayoutId(viewType: Int): Int =
        throw IllegalStateException("${javaClass.simpleName} names no layout for the rows of view type $viewType")

    /** Fetches the items; [refresh] when they are fetched again in place of those shown */
    fun fetchItems(refresh: Boolean) = refreshFromNetwork()

    /** Same as [fetchItems] */
    fun refreshFromNetwork() = loadFromNetwork()

    /**
     * Same as [fetchItems]: the last name of the fetch shows the items [loadItems] gives, else
     * those of the cache as [reload] does (a list that ignores its cache stays as it is), and ends
     * the refresh.
     */
    fun loadFromNetwork() {
        (loadItems() ?: cache.takeUnless { ignoresCache })?.let { setItems(it) }
        setLoading(false)
        completeRefresh()
    }

    /** The items to show, made at once; null when the list fetches them otherwise */
    fun loadItems(): List<T>? = createItems()

    /** Same as [loadItems] */
    fun createItems(): List<T>? = null

    /** Same as [createViewHolder] */
    fun onCreateViewHolder(v: View, viewType: Int): RecyclerViewHolder<T> = createHolder(v, viewType)

    /** Same as [createViewHolder] */
    fun createHolder(v: View, viewType: Int): RecyclerViewHolder<T> = createViewHolderFor(v, viewType)

    /** The holder of the rows of [viewType]: the last name of [createViewHolder]; a list gives one */
    fun createViewHolderFor(v: View, viewType: Int): RecyclerViewHolder<T> =
        throw IllegalStateException("${javaClass.simpleName} makes no holder for the rows of view type $viewType")

    /** Whether the list's size doesn't change with its content */
    fun hasFixedSize(): Boolean = true

    /** Whether the list refreshes when it is first shown with stale data ([doInitialRefresh]) */
    val doInitialRefresh: Boolean
        get() = doInitialRefresh()

    /** Same as [doInitialRefresh] */
    fun doInitialRefresh(): Boolean = doInitialRefreshFromNetwork()

    /** Same as [doInitialRefresh] */
    fun doInitialRefreshFromNetwork(): Boolean = doInitialRefreshFromNetwork

    /** Same as [doInitialRefresh]; true by default */
    val doInitialRefreshFromNetwork: Boolean
        get() = true

    /** Refreshes the list the first time, if it does that ([doInitialRefresh]), else shows the cache */
    fun initialRefresh() {
        if (doInitialRefresh) doRefresh() else reloadData()
    }

    /** Ends a refresh ([completeRefresh]) */
    fun onRefreshComplete() {
        completeRefresh()
    }

    /** The list view was set up ([createView]): sets up what the list adds to it ([setUpRecyclerView]) */
    fun onCreateRecyclerView(savedInstanceState: Bundle?) {
        onCreateRecyclerView()
    }

    /** Same as [onCreateRecyclerView] */
    fun onCreateRecyclerView() {
        setUpRecyclerView()
    }

    /** Sets up what the list adds to its view (listeners, decorations); nothing by default */
    fun setUpRecyclerView() {
        setupRecyclerView()
    }

    /** Same as [setUpRecyclerView] */
    fun setupRecyclerView() {
        setupRecycler()
    }

    /** Same as [setUpRecyclerView] */
    fun setupRecycler() {
        initRecycler()
    }

    /** Same as [setUpRecyclerView] */
    fun initRecycler() {
    }

    /** Adds the list's own item decorations, once the list view is set up */
    fun setupDecorations() {
    }

    /** Adjusts the layout manager once it is made ([createLayoutManager]) */
    fun setUpLayoutManager() {
        setupLayoutManager()
    }

    /** Same as [setUpLayoutManager] */
    fun setupLayoutManager() {
    }

    /** The list's items changed to or by [items] ([setItems], [addAll]): [onAfterDataLoaded] */
    fun onItemsChanged(items: Collection<T>) {
        onAfterDataLoaded()
    }

    /** The list shows new data */
    fun onAfterDataLoaded() {
    }

    /** Same as [addAllAt] */
    fun addItemsAt(index: Int, items: Collection<T>) {
        addAll(index, items)
    }

    /** Whether the list loads more items when it is scrolled to its end; a list that fetches all at once says no */
    val isLoadMoreEnabled: Boolean
        get() = true

    /** Whether more items can be loaded now: more follow ([hasMoreItems]) and none are loading */
    fun canLoadMore(): Boolean = hasMoreItems() && !isLoading

    /** Same as [canLoadMore] */
    fun canLoadMoreItems(): Boolean = canLoadMore()

    /** Whether the next page loads by itself when the list is scrolled to its end */
    val isAutoLoadEnabled: Boolean
        get() = isPagingEnabled

    /** Same as [inflater] */
    fun layoutInflater(): LayoutInflater = inflater

    /** The listener following the list's scrolling ([scrollListener]): a [ScrollListener] */
    fun createScrollListener(): RecyclerView.OnScrollListener = ScrollListener(this)

    /** Whether the list starts with a header row; [headerCount] counts it */
    fun hasHeader(): Boolean = showsHeader

    /** Same as [hasHeader] */
    val showsHeader: Boolean
        get() = isHeaderEnabled

    /** Same as [hasHeader] */
    val isHeaderEnabled: Boolean
        get() = false

    /** The layout of the header rows; 0 to use [getItemLayoutId] for their view type */
    @get:LayoutRes
    val headerLayout: Int
        get() = 0

    /** The position of the item at [itemPosition] in the adapter ([getViewPosition]) */
    fun toAdapterPosition(itemPosition: Int): Int = getViewPosition(itemPosition)

    /** The position in the items of the row at [adapterPosition] ([getItemPosition]) */
    fun toItemPosition(adapterPosition: Int): Int = getItemPosition(adapterPosition)

    /** Same as [toItemPosition] */
    fun toDataPosition(adapterPosition: Int): Int = toItemPosition(adapterPosition)

    /** Same as [toItemPosition] */
    fun dataPosition(adapterPosition: Int): Int = toItemPosition(adapterPosition)

    /** Same as [toItemPosition] */
    fun getItemIndex(position: Int): Int = toItemPosition(position)

    /** The adapter position of the first item */
    val firstIndex: Int
        get() = getViewPosition(0)

    /** The rows that aren't items: headers and footers */
    val extraCount: Int
        get() = headerCount + footerCount

    /** The items shown ([items]) */
    val listItems: List<T>
        get() = items

    /** The items the list shows before any are fetched */
    val initialItems: List<T>
        get() = emptyList()

    /** Whether the user may select items */
    val isItemSelectable: Boolean
        get() = isSelectable()

    /** Same as [isItemSelectable]: whether the user may select items ([supportsSelection]) */
    fun isSelectable(): Boolean = supportsSelection

    /** Whether the row at [position] shows selected; none by default */
    fun isSelected(position: Int): Boolean = false

    /** Whether the user may select [item] */
    fun isSelectable(item: T): Boolean = isItemSelectable

    /** The item with the stable id [id] was selected */
    fun onItemIdSelected(id: Long) {
    }

    /** Shows [view] selected or not */
    fun setItemSelected(view: View, selected: Boolean) {
        view.isSelected = selected
        view.isActivated = selected
    }

    /** Whether a tap on the row at [position] reaches [onItemClick] */
    fun isItemClickable(position: Int): Boolean = true

    /** Whether pull to refresh is on */
    var isRefreshEnabled: Boolean
        get() = RecyclerState.of(this).refreshEnabled
        set(value) {
            RecyclerState.of(this).refreshEnabled = value
            swipeRefreshLayout?.isEnabled = value
        }

    /** Whether the list can be refreshed by the user */
    fun isRefreshable(): Boolean = isRefreshEnabled

    /** Whether the pull-to-refresh layout reacts to swipes ([isRefreshEnabled]) */
    fun isSwipeEnabled(): Boolean = isSwipeRefreshEnabled()

    /** Same as [isSwipeEnabled] */
    fun isSwipeRefreshEnabled(): Boolean = isPullToRefreshEnabled()

    /** Same as [isSwipeEnabled]: pull to refresh is on and the list isn't [isStatic] */
    fun isPullToRefreshEnabled(): Boolean = isRefreshEnabled && !isStatic()

    /** Whether the list shows a fixed set of items, which isn't pulled to refresh */
    fun isStatic(): Boolean = false

    /** The pull-to-refresh layout ([swipeRefreshLayout]) */
    val swipeRefresh: SwipeRefreshLayout?
        get() = swipeRefreshLayout

    /** A button that refreshes the list, when the layout has one */
    val refreshButton: View?
        get() = null

    /** Whether the layout has a refresh button */
    fun hasRefreshButton(): Boolean = false

    /** The view holding the list: the list itself */
    val mainView: View?
        get() = recyclerView

    /** The list's name, for logs */
    val name: String
        get() = javaClass.simpleName

    /** Whether the list's items are fetched page by page */
    val isPagingEnabled: Boolean
        get() = false

    /** The number of items of a page */
    val pageSize: Int
        get() = DEFAULT_PAGE_SIZE

    /**
     * Whether more items can follow those shown: when paging, until a page comes back short
     * ([setLoadedAll]).
     */
    fun hasMoreItems(): Boolean = isPagingEnabled && !RecyclerState.of(this).loadedAll

    /** Marks that every item of a paged list is shown ([hasMoreItems]) */
    fun setLoadedAll(loadedAll: Boolean) {
        RecyclerState.of(this).loadedAll = loadedAll
    }

    /** Fetches the items again from the first page */
    fun loadFirstPage() {
        setLoadedAll(false)
        setRefreshing()
        updateDataAge(age = 0L)
        fetchItems()
    }

    /** Whether more items are loading into a list that shows some */
    fun isLoadingMore(): Boolean = RecyclerState.of(this).loadingMore || isLoading && !isEmpty()

    fun setLoadingMore(loadingMore: Boolean) {
        RecyclerState.of(this).loadingMore = loadingMore
    }

    /** A placeholder standing for the next page of a paged list while it loads */
    fun createPlaceholder(): recycler.PagerPage<*> = recycler.PagerPage(this)

    /** The columns of a grid; 0 when [spanCount] says */
    val columnCount: Int
        get() = 0

    /** The span of an item that isn't full span */
    val defaultSpan: Int
        get() = spanSize

    /** The columns an item takes in a grid, unless it spans the whole row ([defaultSpan]) */
    val spanSize: Int
        get() = 1

    /** The spans of the rows of [viewType] ([spanCount]) */
    fun getSpanCount(viewType: Int): Int = spanCount

    /** The span of the row at [position]; below 1 for the default */
    fun getItemSpan(position: Int): Int = if (isFullSpan(position)) spanCount else defaultSpan

    /** The spacing between the rows of [viewType] ([spacing]) */
    fun getGridSpacing(viewType: Int): Int = spacing

    /** The layout of the empty row ([emptyLayoutId]) */
    @get:LayoutRes
    val emptyLayoutRes: Int
        get() = emptyLayoutId

    /** Whether the empty row shows ([emptyItemEnabled]) */
    fun isEmptyEnabled(): Boolean = emptyItemEnabled

    /** The view type of the row that shows while a page loads */
    val progressViewType: Int
        get() = VIEW_TYPE_LOADING

    /** Whether the row at [position] is a section header */
    fun isSectionHeader(position: Int): Boolean = isHeader(position)

    /** The title of the section of the row at [position]; null for none */
    fun getSectionTitle(position: Int): String? = getItemTitle(position)

    /** The title of a section without one */
    val defaultTitle: String
        get() = ""

    /** The span of the section headers */
    val headerSpan: Int
        get() = spanCount

    /** Whether the list draws dividers between its rows */
    fun isDividerEnabled(): Boolean = hasDivider()

    /** Same as [isDividerEnabled]: no dividers unless the list says */
    fun hasDivider(): Boolean = false

    /** Whether the rows take focus */
    fun isFocusable(): Boolean = false

    /** The alpha of the row [item] */
    fun getItemAlpha(item: View): Float = item.alpha

    /** Whether there is an item at [position] */
    fun isItemAt(position: Int): Boolean = position in items.indices

    /** Whether the list lays out from its end */
    fun isReverseLayout(): Boolean = (layoutManager as? LinearLayoutManager)?.reverseLayout == true

    /** Sets [max] as the pool size of the rows of [viewType] ([setMaxRecycledViews]) */
    fun setMaxRecycledViews2(viewType: Int, max: Int) {
        setMaxRecycledViews(viewType, max)
    }

    /** Sets the list view up with [configuration] */
    fun configure(configuration: (RecyclerView) -> Unit) {
        configuration(recyclerView)
    }

    /** Sets the list up: [createView] with the state already restored ([onRestoreState]) */
    fun initRecyclerView() {
        createView(null)
    }

    /** Restores the scroll position saved with [saveInstanceState] */
    fun onRestoreState(savedInstanceState: Bundle?) {
        if (savedInstanceState != null)
            scrollPosition = savedInstanceState.getInt(SCROLL_POSITION, scrollPosition)
    }

    /** Saves the list's state ([saveInstanceState]) */
    fun onSaveInstanceState(outState: Bundle) {
        saveInstanceState(outState)
    }

    /** Ends the loading and refreshing; [destroying] when the list goes away */
    fun resetState(destroying: Boolean) {
        setLoading(false)
        setLoadingMore(false)
        refreshPending = false
        if (!destroying)
            setRefreshing(false)
    }

    /** Empties the list and forgets its position */
    fun reset() {
        resetState(false)
        items.clear()
        scrollPosition = -1
        notifyDataSetChanged()
    }

    /** Releases the list's views ([onDestroyView]) */
    fun onDestroy() {
        onDestroyView()
    }

    /** Shows the empty view when there is nothing to show and nothing loading */
    fun showEmpty() {
        setEmptyState()
    }

    /** Shows the items of the cache in place of those shown ([showItems]) */
    fun reloadData() {
        showItems(if (ignoresCache) null else cache)
    }

    /** Shows [items] in place of those shown ([updateItems]); a list changes or sorts them first */
    fun showItems(items: Collection<T>?) {
        updateItems(items)
    }

    /** Shows [items] in place of those shown; null empties the list while it loads ([setItems]) */
    fun updateItems(items: Collection<T>?) {
        setItems(items)
    }

    /** Shows the items of the cache again, in place of those shown ([reloadData]) */
    fun resetItems() {
        reloadData()
    }

    /** Same as [reloadData] */
    fun refreshFromCache() {
        reloadData()
    }

    /** Same as [reloadData] */
    fun refreshAdapter() {
        reloadData()
    }

    /** Shows the items of the cache again and ends the loading */
    fun reloadItems() {
        reloadData()
        finishLoading()
    }

    /** Ends the loading: the list is no longer loading nor refreshing */
    fun finishLoading() {
        setLoading(false)
        setLoadingMore(false)
        setRefreshing(false)
    }

    /** Same as [finishLoading], and hides the progress view of the list's screen */
    fun hideLoading() {
        finishLoading()
        placeholderView?.visibility = View.GONE
    }

    /** Ends the pull-to-refresh animation */
    fun stopRefreshing() {
        setRefreshing(false)
    }

    /** Adds [items] after those shown */
    fun addItems(items: Collection<T>) {
        addAll(items)
    }

    /** Inserts [items] at [index] */
    fun addAllAt(index: Int, items: Collection<T>) {
        addAll(index, items)
    }

    /** Same as [addAllAt] */
    fun addItems(index: Int, items: Collection<T>) {
        addAll(index, items)
    }

    /** Shows [item] in place of the first item [predicate] holds for; false if there is none */
    fun updateItem(item: T, predicate: (T) -> Boolean = { it == item }): Boolean = replaceWith(item, predicate)

    /** Redraws the row of the item at [position] */
    fun updateItem(position: Int) {
        notifyItemChanged(position)
    }

    /** Removes [item] if [predicate] holds for it; true if it was removed */
    fun removeItemIf(item: T, predicate: (T) -> Boolean): Boolean = predicate(item) && remove(item) != null

    /** Redraws the row at [position] with the change [payload] */
    fun notifyItemChanged(position: Int, payload: Int?) {
        runWhenNotComputingLayout {
            adapter?.notifyItemChanged(position, payload)
        }
    }

    /** Redraws the rows from [startPosition] to [lastPosition] (adapter positions) */
    fun notifyRange(startPosition: Int, lastPosition: Int) {
        if (lastPosition >= startPosition)
            notifyViewRangeChanged(startPosition, lastPosition - startPosition + 1)
    }

    /** Redraws the rows of the items from [firstIndex] to [lastIndex] */
    fun notifyRangeChanged(firstIndex: Int, lastIndex: Int) {
        notifyRange(toAdapterPosition(firstIndex), toAdapterPosition(lastIndex))
    }

    /** Scrolls to the row at the adapter position [viewPosition] */
    fun scrollTo(viewPosition: Int) {
        scrollToPosition(viewPosition)
    }

    /** Scrolls to the row at the adapter position [viewPosition], [offset] pixels from the top */
    fun scrollTo(viewPosition: Int, offset: Int) {
        scrollToPosition(viewPosition, offset)
    }

    /** Scrolls to the item at [itemPosition] */
    fun scrollToAdapterPosition(itemPosition: Int) {
        scrollTo(toAdapterPosition(itemPosition))
    }

    /** Same as [scrollToAdapterPosition] */
    fun scrollToItem(position: Int) {
        scrollToAdapterPosition(position)
    }

    /** Scrolls smoothly to the item at [position] */
    fun smoothScrollToItem(position: Int) {
        smoothScrollToPosition(toAdapterPosition(position))
    }

    /** Stops loading an image into [target] ([cancelImageLoad]) */
    fun cancelImage(target: ImageView) {
        cancelImageLoad(target)
    }

    /** Loads the image [file] into [target] (see [loadImage]) */
    fun <C> loadImageFile(
        file: File?,
        target: ImageView,
        placeholder: View?,
        tag: Any?,
        caller: C,
        modification: (Recycler<T>.(RequestCreator) -> Unit)?,
        callback: (C.(Boolean) -> Unit)?
    ) {
        loadImage(file, target, placeholder, tag, caller, modification, callback)
    }

    /** Loads the image at [url] into [target], showing [progress] meanwhile (see [loadImage]) */
    fun <C> loadImageUrl(
        url: String?,
        target: ImageView,
        progress: View?,
        tag: Any?,
        caller: C,
        modification: (Recycler<T>.(RequestCreator) -> Unit)?,
        callback: (C.(Boolean) -> Unit)?
    ) {
        loadImage(url, target, progress, tag, caller, modification, callback)
    }

    /** Loads the image at [url] into [target] with the [modification] (see [loadImage]) */
    fun <C> loadImageModified(
        url: String?,
        target: ImageView,
        tag: Any?,
        caller: C,
        modification: (Recycler<T>.(RequestCreator) -> Unit)?,
        callback: (C.(Boolean) -> Unit)?
    ) {
        loadImage(url, target, tag, caller, modification ?: {}, callback)
    }

    /** Loads the image at [url] into [target], reporting to this list (see [loadImage]) */
    fun loadImageOnly(
        url: String?,
        target: ImageView,
        tag: Any?,
        modification: (Recycler<T>.(RequestCreator) -> Unit)?,
        callback: (Recycler<T>.(Boolean) -> Unit)?
    ) {
        loadImage(url, target, tag, modification ?: {}, callback)
    }

    /** Loads the drawable resource [resourceId] into [target], reporting to this list */
    fun loadImageAt(
        resourceId: Int,
        target: ImageView,
        tag: Any?,
        modification: (Recycler<T>.(RequestCreator) -> Unit)?,
        callback: (Recycler<T>.(Boolean) -> Unit)?
    ) {
        loadImage(resourceId, target, tag, modification ?: {}, callback)
    }

    /** Loads the image at [url] into [target] after [delay] ms, unless the list is gone by then */
    fun <C> loadImageDelayed(
        url: String?,
        target: ImageView,
        progress: View?,
        delay: Long,
        tag: Any?,
        caller: C,
        modification: (Recycler<T>.(RequestCreator) -> Unit)?,
        callback: (C.(Boolean) -> Unit)?
    ) {
        val reference = WeakReference(this)
        target.postDelayed({
            reference.get()?.takeIf { !it.isDestroyed }?.loadImage(url, target, progress, tag, caller, modification, callback)
        }, delay)
    }

    /** Loads the drawable resource [resourceId] into [target] (see [loadImage]) */
    fun <C> loadImageResource(
        resourceId: Int,
        target: ImageView,
        progress: View?,
        tag: Any?,
        caller: C,
        modification: (Recycler<T>.(RequestCreator) -> Unit)?,
        callback: (C.(Boolean) -> Unit)?
    ) {
        loadImage(resourceId, target, progress, tag, caller, modification, callback)
    }

    /** Loads the drawable resource [resourceId] into [target] (see [loadImage]) */
    fun <C> loadImageResId(
        resourceId: Int,
        target: ImageView,
        tag: Any?,
        caller: C,
        modification: (Recycler<T>.(RequestCreator) -> Unit)?,
        callback: (C.(Boolean) -> Unit)?
    ) {
        loadImage(resourceId, target, tag, caller, modification ?: {}, callback)
    }

    /** Keeps [value] under [key] with the list's data ages ([RecyclerConfig.dataHandler]) */
    fun saveLong(key: String, value: Long) {
        RecyclerConfig.dataHandler?.setDataAge(key, value)
    }

    /** The value kept under [key] ([saveLong]); 0 for none */
    fun getLong(key: String): Long = RecyclerConfig.dataHandler?.getDataAge(key) ?: 0L

    /** Whether a value is kept under [key] ([saveLong]) */
    fun hasSavedState(key: String): Boolean = getLong(key) > 0L

    /**
     * The items with the ads a list mixes in: [fromSetItems] when they replace those shown
     * ([setItems]), else when they are added after them ([addAll]); the items themselves unless the
     * list shows ads.
     */
    fun insertAds(items: Collection<T>, fromSetItems: Boolean): Collection<T> = items

    /** An adapter set on the list in place of [adapter] (one wrapping it); null for none */
    var wrapperAdapter: RecyclerView.Adapter<*>?
        get() = RecyclerState.of(this).wrapperAdapter
        set(value) {
            RecyclerState.of(this).wrapperAdapter = value
            if (value != null) adapter = value
        }

    /** Sets [manager] as the list's layout manager, then adjusts it ([setupLayoutManager]) */
    fun setupLayoutManager(manager: RecyclerView.LayoutManager) {
        layoutManager = manager
        setupLayoutManager()
    }

    /** Whether the configuration changed while the list had no view ([onConfigurationChanged]) */
    val orientationChangePending: Boolean
        get() = RecyclerState.of(this).orientationChangePending

    /** The list catches up with a configuration change it missed: its rows are bound again to the new sizes */
    fun orientationChanged() {
        RecyclerState.of(this).orientationChangePending = false
        notifyDataSetChanged()
    }

    /** The columns of the grid ([spanCount]); 0 when [columnCount] doesn't say either */
    val columns: Int
        get() = columnCount

    /** The list view ([recyclerView]) */
    val rvList: RecyclerView
        get() = recyclerView

    /** Redraws the row of the item at [position] ([updateItem]) */
    fun update(position: Int) {
        updateItem(position)
    }

    /** Inserts [item] at [position] ([add]) */
    fun addItem(position: Int, item: T) {
        add(position, item)
    }

    /** Whether the rows keep their ids ([getStableItemId]), so the list keeps a row's view with its item when it moves */
    fun stableIds(): Boolean = false

    /**
     * The id of the row at the adapter [position] while the list has [stableIds]: its item's hash
     * (0 to 2^32 - 1), or a negative id of its position for the rows that show no item (headers,
     * the empty row, footers).
     */
    fun getStableItemId(position: Int): Long {
        val index = getItemPosition(position)
        return if (!isContentHidden && index in items.indices) items[index].hashCode().toLong() and 0xffffffffL
        else -(position + 2).toLong()
    }

    /** Whether a request for the list may go out now: none is loading ([isLoading]) */
    fun canRequest(): Boolean = !isLoading

    //endregion

    companion object {
        /**
         * Negative view types are reserved for the empty, loading, footer and header rows. Item
         * view types should not reuse -4..-1.
         */
        const val VIEW_TYPE_EMPTY = -4
        const val VIEW_TYPE_LOADING = -3
        const val VIEW_TYPE_FOOTER = -2
        const val VIEW_TYPE_HEADER = -1
        const val VIEW_TYPE_ITEM = 0
        const val DEFAULT_MAX_RECYCLED_VIEWS = 20
        const val SCROLL_POSITION = "scroll_position"

        /** The number of items of a page of a paged list, by default */
        const val DEFAULT_PAGE_SIZE = 20

        /**
         * One hour, i.e. 3,600,000 ms.
         */
        val DEFAULT_MAX_DATA_AGE = TimeUnit.HOURS.toMillis(1L)

        /** Runs the layout pass, swallowing known RecyclerView and inflation glitches. */
        fun onLayoutChildren(superOnLayoutChildren: () -> Unit) {
            try {
                superOnLayoutChildren()
            } catch (e: IndexOutOfBoundsException) {
                logWarning(e)
                val message = e.message
                if (message == null || !message.contains("inconsistency", true)
                    && (!message.contains("invalid", true) || !message.contains("position", true))
                ) {
                    throw e
                }
            } catch (e: IllegalStateException) {
                logWarning(e)
            } catch (e: IllegalArgumentException) {
                logWarning(e)
            } catch (e: InflateException) {
                logWarning(e)
                val message = e.message
                // An inflation failure is swallowed only if its message mentions WebView or
                // "<unknown>". A null message always rethrows.
                if (message == null || !message.contains("WebView", true) && !message.contains("<unknown>", true)) {
                    throw e
                }
            } catch (e: NullPointerException) {
                logWarning(e)
                val message = e.message
                // A NullPointerException is swallowed only when the message mentions
                // LayoutInflater.
                if (message == null || !message.contains("LayoutInflater", true)) {
                    throw e
                }
            } catch (e: ClassCastException) {
                // Class cast failures are logged as errors and always rethrown. Any other
                // throwable is logged as a warning and rethrown.
                logError(e)
                throw e
            } catch (e: Throwable) {
                logWarning(e)
                throw e
            }
        }
    }
}
