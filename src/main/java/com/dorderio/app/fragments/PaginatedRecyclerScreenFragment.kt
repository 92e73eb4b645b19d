package com.dorderio.app.fragments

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
    override val isAutoLoadEnabled: Boolean get() = !isPaginationDisabled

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
                    if (hasMorePages(refreshOnce = this is BrandKitColors, minItemsPerPage = columnCount * 3, itemsLoadedOnce = { hasCachedPage() })) {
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
        fetchItems()
    }

    open fun hasCachedPage(): Boolean = getPaginationData().hasCachedPage

    open fun fetchItems(reset: Boolean = false) {}

    // View type -1 is the pagination footer
    override fun createViewHolder(view: View, viewType: Int): RecyclerViewHolder<T> = when (viewType) {
        -1 -> FooterViewHolder(view)
        else -> error("Must implement createViewHolder and only call super for viewType = Recycler.FOOTER_VIEW")
    }

    /**
     * The footer exists only while a page is loading, so its insert and removal in setLoading
     * match this count.
     */
    override fun getFooterCount(): Int = if (hasPaginationEnabled() && loadingPage) 1 else 0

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
        if (isOnlinePicker && !isLoggedIn) {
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
                    pageLoadPending = true
                    notifyItemInserted(items.size)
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

    inner class FooterViewHolder(view: View) : ViewHolder(view)
}
