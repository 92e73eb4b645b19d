/*
 * Loads a paginated list in a dialog one page at a time, driven by the list's contents and by
 * scrolling. Whenever items change, the configuration changes or the list scrolls down,
 * checkForNewPage may set loadingPage and call onPageLoadStarted, which subclasses override to
 * fetch. setLoading then notifies a footer row inserted after the items, and addItemsAt removes it
 * when the page arrives. The scroll listener measures fling speed so that addItemsAt can fling
 * into the new page.
 */
package com.dorderio.app.fragments

import com.dorderio.app.model.isEmpty
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.app.model.getPaginationData
import com.dorderio.app.model.hasMorePages
import com.dorderio.core.base.runDelayed as postOnUi
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.fragment.RecyclerDialogFragment
import com.dorderio.flyers.R
import extensions.isAlive
import kotlin.math.roundToInt

abstract class PaginatedRecyclerDialogFragment<T> : RecyclerDialogFragment<T>() {
    var lastScrollTime = 0L
    var scrollVelocityX = 0.0
    var scrollVelocityY = 0.0

    /**
     * True from the moment a page is requested until setLoading(false); it blocks a second request
     * and sends setLoading down the footer path.
     */
    var loadingPage = false
    /**
     * True while a footer insertion has been notified, so the footer is inserted once and removed
     * only if it was inserted.
     */
    var pageLoadPending = false

    override fun onItemsChanged(items: Collection<T>) {
        super.onItemsChanged(items)
        checkForNewPage()
    }

    fun checkForNewPage(post: Boolean = true) {
        fun check() {
            if (!loadingPage) {
                // The lambda reads the pagination data's hasCachedPage flag.
                if (hasMorePages(false, 3) { getPaginationData().hasCachedPage }) {
                    loadingPage = true
                    setLoading()
                    onPageLoadStarted(page = false)
                }
            }
        }
        // With post, the check runs through postOnUi instead of at once.
        if (post) postOnUi { check() } else check()
    }

    open fun onPageLoadStarted(page: Boolean) {}

    // View type -1 is the pagination footer
    override fun createViewHolder(view: View, viewType: Int): RecyclerViewHolder<T> = when (viewType) {
        -1 -> FooterViewHolder(view)
        else -> error("Must implement createViewHolder and only call super for viewType = Recycler.FOOTER_VIEW")
    }

    override val footerCount: Int get() = 1

    override fun getItemLayout(viewType: Int): Int = when (viewType) {
        -1 -> R.layout.progress_pagination
        else -> error("Must implement getItemLayoutId and only call super for viewType = Recycler.FOOTER_VIEW")
    }

    /**
     * While a page is loading, no other load may start.
     */
    override fun canLoadMore() = super.canLoadMore() && !loadingPage
    override fun onRefresh() { onPageLoadStarted(page = true) }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        checkForNewPage(false)
    }

    override fun onCreateView(savedInstanceState: Bundle?) {
        super.onCreateView(savedInstanceState)
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {

            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                if (dy > 0) {
                    // Velocity is only measured during a fling that began with a drag. Example: dy
                    // = 30 px over 0.05 s gives 600 px/s.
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
                    // An axis that can still scroll forward starts over at zero speed.
                    if (rv.canScrollHorizontally(1))
                        scrollVelocityX = 0.0
                    if (rv.canScrollVertically(1))
                        scrollVelocityY = 0.0
                }
            }

        })
    }

    override fun setLoading(loading: Boolean) {
        if (loadingPage) {
            if (!loading)
                loadingPage = false

            // The empty view shows only when idle, auto-load is on and the list has no items.
            emptyView?.visibility = if (loading || !isAutoLoadEnabled || !isEmpty) View.GONE else View.VISIBLE

            if (loading && !pageLoadPending && isAlive) {
                recyclerView.post {
                    // State is checked again because the page may have finished before this posted
                    // block runs.
                    if (loadingPage && !pageLoadPending) {
                        pageLoadPending = true
                        notifyItemInserted(items.size)
                    }
                }
            } else if (!loading && pageLoadPending) {
                pageLoadPending = false
                // The footer sat at position items.size, just after the items.
                notifyItemRemoved(items.size)
            }
        } else
            super.setLoading(loading)
    }

    override fun addItemsAt(index: Int, items: Collection<T>) {
        // This is read before onRefreshComplete, and decides whether these items are a requested
        // page.
        val pageLoad = loadingPage
        if (pageLoad)
            onRefreshComplete()

        super.addItemsAt(index, items)

        checkForNewPage()

        // Keep half of the tracked scroll velocity to continue scrolling into the new page
        val sx = if (pageLoad) scrollVelocityX / 2.0 else 0.0
        val sy = if (pageLoad) scrollVelocityY / 2.0 else 0.0

        if (sx > 0 || sy > 0) {
            scrollVelocityX = sx
            scrollVelocityY = sy

            if (isAlive)
                // Example: a tracked 600 px/s flings at 300, and the velocity stays halved for the
                // next page.
                recyclerView.fling(sx.roundToInt(), sy.roundToInt())
        }
    }

    inner class FooterViewHolder(view: View) : ViewHolder(view)
}
