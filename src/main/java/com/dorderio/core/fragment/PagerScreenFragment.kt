package com.dorderio.core.fragment

import android.content.res.Configuration
import android.os.Bundle
import android.util.SparseArray
import android.view.View
import androidx.annotation.CallSuper
import androidx.core.util.forEach
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.dorderio.app.fragments.ImportPdf
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.Pager
import com.dorderio.core.util.onLaidOut as afterLayout
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.tabs.TabLayout
import common.ScreenId
import resources.accentColor
import resources.attributeColor as attrColor
import extensions.isActive
import res.R

/**
 * Base screen that acts as its own Pager: page lists and child fragments live here, and most Pager
 * calls are routed to the interface defaults.
 */
abstract class PagerScreenFragment : ScreenFragment(), Pager {

    private var pageLimit = 0

    final override var currentPage = 0

    final override var isTabsEnabled = false

    final override var tabsAreTouchable = false

    final override var isRefreshing = false

    final override val pageFragments = SparseArray<ScreenFragment>()

    final override val pages = mutableListOf<ScreenId>()

    final override val titles = mutableListOf<String>()

    final override val pageIds = mutableListOf<Int>()

    final override val pageIcons = mutableListOf<Int>()

    final override val pageNames = mutableListOf<String>()

    private var smoothScroll = false

    final override fun setSmoothScroll(smoothScroll: Boolean) {
        this.smoothScroll = smoothScroll
    }

    override fun onOffsetChanged(appBarLayout: AppBarLayout?, verticalOffset: Int) {
        super.onOffsetChanged(appBarLayout, verticalOffset)

        // Every page fragment created so far receives the app bar offset, not only the visible
        // one.
        pageFragments.forEach { _, child ->
            child.onOffsetChanged(appBarLayout, verticalOffset)
        }
    }

    override fun getCount() = pages.size

    override fun getPageLimit() = pageLimit

    override fun setPageLimit(pageLimit: Int) {
        this.pageLimit = pageLimit
    }

    override fun createAdapter(): PagerAdapter = ScreenPagerAdapter(this)

    /**
     * Throws if the pager has no adapter yet, so call this only after the adapter is set.
     */
    override fun getAdapter(): PagerAdapter = getViewPager().adapter!!

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

    open override fun onPageSelected(position: Int) {
        super<Pager>.onPageSelected(position)
    }

    override fun onPageScrollStateChanged(state: Int) {
    }

    override fun getTabLayout(): TabLayout? = findCachedView(R.id.tl)

    override fun withPageView(position: Int, pageView: View, contentView: View, onPageReady: Pager.(View) -> Unit) = onPageReady(pageView)

    override fun getViewPager(): ViewPager = findCachedView(R.id.vp)!!

    override fun getInactiveIconColor(): Int = attrColor(R.attr.iconInactive)

    override fun getActiveIconColor(): Int = accentColor()

    open val hasTabs: Boolean
        get() = false

    override val layoutId: Int
        get() = if (!hasTabs) R.layout.fragment_pager
        else if (fixedTabs) R.layout.fragment_tab_pager_fixed
        else R.layout.fragment_tab_pager

    final override val fragment: Fragment
        get() = this

    override val isImportPdfScreen: Boolean
        get() = this is ImportPdf

    override val usesChildFragments: Boolean
        get() = true

    final override val toolbarActivity: ToolbarActivity?
        get() = null

    override val offscreenPages: Int
        get() = 1

    override val swipeDisabled: Boolean
        get() = false

    override fun initContent(savedInstanceState: Bundle?) {
        restorePage(savedInstanceState)
    }

    override fun refresh() = super<Pager>.refresh()

    @CallSuper
    override fun onPagesChanged(reset: Boolean, animate: Boolean) = super<Pager>.onPagesChanged(reset, animate)

    final override fun positionOf(page: ScreenId): Int = super<Pager>.positionOf(page)

    final override fun addPage(page: ScreenId, titleId: Int, icon: Int, id: Int, name: String?, position: Int) =
        super<Pager>.addPage(page, titleId, icon, id, name, position)

    final override fun addPage(page: ScreenId, title: String, icon: Int, id: Int, name: String?, position: Int) =
        super<Pager>.addPage(page, title, icon, id, name, position)

    override fun onUserVisibilityChanged(isVisibleToUser: Boolean) {
        // Only the current page's visibility hint follows this screen; other pages keep theirs.
        pageFragments[currentPage]?.setUserVisibleHint(isVisibleToUser)
    }

    /**
     * A page selection requested while this fragment is inactive is kept here and applied in
     * onResume; -1 means no pending position.
     */
    private var pendingPage: ScreenId? = null
    private var pendingPosition: Int = -1

    override fun selectPage(position: Int) {
        // While inactive, only the latest requested position is kept.
        if (isActive())
            super<Pager>.selectPage(position)
        else
            pendingPosition = position
    }

    final override fun showPage(page: ScreenId) {
        if (isActive())
            super<Pager>.showPage(page)
        else
            pendingPage = page
    }

    /**
     * Forwards to the current page unless a child screen is shown.
     */
    override fun notifyScrollChanged() {
        super.notifyScrollChanged()

        // While a child screen covers the pager, the current page gets no scroll notifications.
        if (childScreen == null)
            pageFragments[currentPage]?.notifyScrollChanged()
    }

    override fun handleBackPressed(): Boolean {
        // This screen's own back handling runs first; the pager only sees back presses left
        // unconsumed.
        return super.handleBackPressed() || super<Pager>.handleBackPressed()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // Tabs are rebuilt so they match the new configuration.
        refreshTabs()
    }

    override fun shouldHandleBack(tryDelegating: Boolean) = super<Pager>.shouldHandleBack(tryDelegating)

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        super<Pager>.onSaveInstanceState(outState)
    }

    final override fun restorePage(state: Bundle?, position: Int) {
        // The position argument is ignored; the "first_page" fragment argument is used instead, or
        // -1 when it is absent.
        super<Pager>.restorePage(state, arguments?.getInt("first_page", -1) ?: -1)
    }

    override fun onResume() {
        super.onResume()

        if (!inflateFailed)
            super<Pager>.onResume()

        // Nothing pending is applied if inflation failed, since the pager view does not exist
        // then.
        if (!inflateFailed && (pendingPosition > -1 || pendingPage != null)) {
            // Apply the pending selection once the pager has been laid out
            findCachedView<ViewPager>(R.id.vp)!!.afterLayout(this) { vp ->
                if (pendingPosition > -1) {
                    // A pending position wins over a pending page; if both are set, the page stays
                    // pending until a later resume.
                    vp.setCurrentItem(pendingPosition, false)
                    pendingPosition = -1
                } else {
                    // This goes through showPage again, which defers once more if the fragment is
                    // still inactive.
                    showPage(pendingPage!!)
                    pendingPage = null
                }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Cached views belong to the destroyed view, so the cache is emptied here.
        clearViews()
    }

    protected var viewCache: HashMap<Int, View?>? = null

    /**
     * A null lookup is not cached by getOrPut and is retried on the next call; a view of another
     * type yields null.
     */
    open fun <T : View> findCachedView(id: Int): T? {
        if (viewCache == null)
            viewCache = hashMapOf()

        @Suppress("UNCHECKED_CAST")
        return viewCache!!.getOrPut(id) {
            view?.findViewById<T>(id)
        } as? T
    }

    override fun clearViews() {
        viewCache?.clear()
    }
}
