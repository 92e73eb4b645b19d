package com.dorderio.core.base

import android.content.res.ColorStateList
import android.os.Bundle
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.core.util.forEach
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.fragment.ScreenPagerAdapter
import com.dorderio.flyers.R
import com.google.android.material.tabs.TabLayout
import common.ScreenId
import resources.accentColor
import resources.appBarElevation
import resources.attributeColor
import resources.defaultTabLayoutId
import java.util.WeakHashMap
import kotlin.jvm.internal.Ref

/**
 * A host of screens shown as the pages of a [ViewPager], with optional tabs: the pages' screens,
 * titles, icons, colours and names, the page fragments created so far, and the selection. The
 * defaults set the pager up, add, remove and select pages, save and restore the current page, and
 * pass visibility, back and refresh on to the pages.
 *
 * The hosts of the app (screens, dialogs and activities) name several members differently; each
 * name is here, and the names of one thing lead to each other, so that a host overrides the one it
 * knows: [pages] and [pageItems], [pageTitles] and [titles], [pageColors], [pageIds] and
 * [pageTypes], [pageFragments] and [fragments] are the same lists. Where a chain of names ends in
 * a default, the pager's own code reads the first name of the chain, which sees an override of any
 * of them. State a host doesn't keep itself (limits, locks, flags) is kept for it by the pager
 * ([stateOf]).
 *
 * The page fragments find their pager through [ScreenFragment.pager] (the argument "page" holds
 * their position). Some members also go by the short names that the compiled callers of the
 * pager's defaults use ([a], [b], [e] ...).
 */
interface Pager : ViewPager.OnPageChangeListener {

    //region Pages and their lists

    /** The position of the page shown */
    var currentPage: Int

    /** The pages' screens, in page order */
    val pages: MutableList<ScreenId>
        get() = pageItems

    /** Same as [pages] */
    val pageItems: MutableList<ScreenId>
        get() = pages

    /** The pages' titles */
    val pageTitles: MutableList<String>
        get() = titles

    /** Same as [pageTitles] */
    val titles: MutableList<String>
        get() = pageTitles

    /** The pages' tab icons; 0 for none */
    val pageIcons: MutableList<Int>

    /** The pages' tab icon tints (colour resources); 0 for the default tint */
    val pageColors: MutableList<Int>
        get() = pageIds

    /** Same as [pageColors] */
    val pageIds: MutableList<Int>
        get() = pageTypes

    /** Same as [pageColors] */
    val pageTypes: MutableList<Int>
        get() = pageColors

    /** The pages' names, such as the tab's content description */
    val pageNames: MutableList<String>

    /** The number of pages */
    val count: Int
        get() = pages.size

    /** The page fragments created so far, by position */
    val pageFragments: SparseArray<ScreenFragment>
        get() = fragments

    /** Same as [pageFragments] */
    val fragments: SparseArray<ScreenFragment>
        get() = pageFragments

    /** How many screens the pager shows side by side */
    val pagesPerScreen: Int
        get() = 1

    //endregion

    //region The host

    /** The host as a fragment (its child fragments are the pages), or null for an activity */
    val fragment: Fragment?
        get() = rootFragment

    /** Same as [fragment] */
    val rootFragment: Fragment?
        get() = asFragment()

    /** Same as [fragment] */
    fun asFragment(): Fragment? = this as? Fragment

    /** The host as a toolbar activity, when it is one */
    val toolbarActivity: ToolbarActivity?
        get() = hostToolbarActivity()

    /** Same as [toolbarActivity] */
    fun hostToolbarActivity(): ToolbarActivity? = this as? ToolbarActivity

    /** Whether the pages are child fragments of the host */
    val usesChildFragments: Boolean
        get() = fragment != null

    /** Whether the host is the screen that imports PDF files (it shows its pages differently) */
    val isImportPdfScreen: Boolean
        get() = false

    /** The view holding the host's layout */
    private fun hostView(): View? =
        fragment?.view ?: toolbarActivity?.findViewById(android.R.id.content)

    fun getViewPager(): ViewPager

    /** The id of the tab layout in the host's layout */
    val tabLayoutId: Int
        get() = defaultTabLayoutId(fragment ?: toolbarActivity)

    fun getTabLayout(): TabLayout? = getTabs()

    /** Same as [getTabLayout] */
    fun getTabs(): TabLayout? = hostView()?.findViewById<View>(tabLayoutId) as? TabLayout

    //endregion

    //region Settings and state

    /** The number of pages kept on each side of the current one */
    var pageLimit: Int
        get() = stateOf(this).pageLimit
        set(value) {
            stateOf(this).pageLimit = value
        }

    /** The pages kept on each side of the current one ([pageLimit]) */
    val offscreenPages: Int
        get() = pageLimit

    /** Whether swiping moves between pages: the first of [isSwipeEnabled] and [isPagingEnabled] */
    val swipeDisabled: Boolean
        get() = !isSwipeEnabled()

    fun isSwipeEnabled(): Boolean = isPagingEnabled()

    fun setSwipeEnabled(enabled: Boolean) {
        setPagingEnabled(enabled)
    }

    fun isPagingEnabled(): Boolean = stateOf(this).pagingEnabled

    /** Lets swiping move between pages, or not; true if that changed */
    fun setPagingEnabled(enable: Boolean): Boolean = x(enable)

    /** Whether the selection is locked on the current page */
    fun isPagerLocked(): Boolean = stateOf(this).pagerLocked

    fun setPagerLocked(locked: Boolean) {
        stateOf(this).pagerLocked = locked
    }

    /** Whether the tabs can be touched ([areTabsLocked] negated) */
    var tabsAreTouchable: Boolean
        get() = !areTabsLocked()
        set(value) = setTabsLocked(!value)

    fun areTabsLocked(): Boolean = stateOf(this).tabsLocked

    fun setTabsLocked(locked: Boolean) {
        stateOf(this).tabsLocked = locked
    }

    /** Whether the tabs are used */
    val isTabsEnabled: Boolean
        get() = stateOf(this).tabsEnabled

    /** Whether the tabs are shown ([isTabsVisible]) */
    fun areTabsShown(): Boolean = isTabsVisible

    fun setTabsShown(show: Boolean) {
        isTabsVisible = show
    }

    var isTabsVisible: Boolean
        get() = stateOf(this).tabsVisible
        set(value) {
            stateOf(this).tabsVisible = value
        }

    /** Whether the pages are being refreshed */
    var isRefreshing: Boolean
        get() = stateOf(this).refreshing
        set(value) {
            stateOf(this).refreshing = value
        }

    /** Whether page changes animate */
    val isSmoothScrolling: Boolean
        get() = stateOf(this).smoothScroll

    fun setSmoothScroll(smoothScroll: Boolean) {
        stateOf(this).smoothScroll = smoothScroll
    }

    /** True once the pages have been set up */
    var isInitialized: Boolean
        get() = stateOf(this).initialized
        set(value) {
            stateOf(this).initialized = value
        }

    /** True once the first page has been shown */
    var isReady: Boolean
        get() = stateOf(this).ready
        set(value) {
            stateOf(this).ready = value
        }

    /** The page restored from saved state; -1 for none */
    var restoredPage: Int
        get() = stateOf(this).restoredPage
        set(value) {
            stateOf(this).restoredPage = value
        }

    /** The page to start on: the host's "first_page" argument or extra, -1 for none */
    val initialPage: Int
        get() = g()

    //endregion

    //region Adapter and tabs

    fun createAdapter(): PagerAdapter = createPagerAdapter()

    fun createPagerAdapter(): PagerAdapter = ScreenPagerAdapter(this)

    /** The view pager's adapter; throws before the pager is set up */
    fun getAdapter2(): PagerAdapter = getAdapter()

    fun getAdapter(): PagerAdapter = getPagerAdapter()

    fun getPagerAdapter(): PagerAdapter = getViewPager().adapter!!

    fun getInactiveIconColor(): Int = tabIconInactiveColor()

    fun tabIconInactiveColor(): Int = attributeColor(fragment?.context ?: toolbarActivity, R.attr.iconInactive)

    fun getActiveIconColor(): Int = tabIconActiveColor()

    fun tabIconActiveColor(): Int = accentColor(fragment?.context ?: toolbarActivity)

    fun tabIndicatorColor(): Int = getActiveIconColor()

    /** Scrollable tabs when there are more than fit comfortably (four) */
    fun tabsScrollable(): Boolean = count > 4

    /** The tabs' mode: [TabLayout.MODE_SCROLLABLE] or [TabLayout.MODE_FIXED] */
    fun tabMode(): Int = if (tabsScrollable()) TabLayout.MODE_SCROLLABLE else TabLayout.MODE_FIXED

    /** Same as [tabMode], under the name the pager activities override */
    fun getTabMode(): Int = tabMode()

    /** Whether the tabs are fixed (not scrollable) */
    val isTabLayoutFixed: Boolean
        get() = i()

    /** Same as [isTabLayoutFixed] */
    val fixedTabs: Boolean
        get() = isTabLayoutFixed

    /** The margin between pages, in px */
    fun pageMarginSize(): Int = 0

    /** The layout of a tab's own view; 0 for the tab layout's standard tabs */
    val tabViewLayout: Int
        get() = 0

    /**
     * Hands the view [tab] of the tab at [position] (with its icon view [tabIcon]) to [callback]
     * once it is ready ([withPageView]).
     */
    fun customizeTab(position: Int, tab: View, tabIcon: View, callback: (Pager, View) -> Unit) =
        withPageView(position, tab, tabIcon, callback)

    /** Runs [onPageReady] with [pageView], the view of the page or tab at [position] */
    fun withPageView(position: Int, pageView: View, contentView: View, onPageReady: Pager.(View) -> Unit) =
        onPageReady(pageView)

    /** Shows the tabs for the pages, with their titles, icons and names */
    fun setUpTabs() {
        val tabs = getTabLayout() ?: return
        tabs.visibility = if (areTabsShown()) View.VISIBLE else View.GONE
        if (!areTabsShown())
            return

        tabs.tabMode = h()
        tabs.setSelectedTabIndicatorColor(tabIndicatorColor())
        val tabTextColors = ColorStateList(
            arrayOf(intArrayOf(android.R.attr.state_selected), intArrayOf()),
            intArrayOf(getActiveIconColor(), getInactiveIconColor())
        )
        tabs.tabTextColors = tabTextColors
        if (tabs.tabCount != count)
            tabs.setupWithViewPager(getViewPager())

        val layout = tabViewLayout
        val lock = Any()
        val pending = Ref.IntRef().apply { element = tabs.tabCount }

        for (i in 0 until tabs.tabCount) {
            val tab = tabs.getTabAt(i) ?: continue
            val icon = pageIcons.getOrNull(i) ?: 0
            if (icon != 0)
                tab.setIcon(icon)
            tab.contentDescription = pageNames.getOrNull(i)

            if (layout != 0 && tab.customView == null) {
                val view = LayoutInflater.from(tabs.context).inflate(layout, tabs, false)
                (view.findViewById<View>(android.R.id.text1) as? TextView)?.text = tab.text
                val iconView = view.findViewById<View>(android.R.id.icon) ?: view
                customizeTab(i, view, iconView, PagerTabInflation(tab, i, layout, this, lock, pending, tabTextColors))
            }
        }

        tabs.isEnabled = tabsAreTouchable
        tabs.post(PagerScrollToCurrentPage(this))
    }

    /** Rebuilds the tabs ([setUpTabs]) */
    fun refreshTabs() = setUpTabs()

    //endregion

    //region Pages

    /**
     * Adds a page for [page] titled by the string resource [titleRes] at [position] (-1 for the
     * end), with a tab icon [icon] tinted by the colour resource [color], and the name [name].
     */
    fun addPage(page: ScreenId, titleRes: Int, icon: Int = 0, color: Int = 0, name: String? = null, position: Int = -1) =
        addPageRes(page, titleRes, icon, color, name, position)

    /** Same as [addPage] */
    fun addPageRes(page: ScreenId, titleRes: Int, icon: Int = 0, color: Int = 0, name: String? = null, position: Int = -1) =
        a(page, titleRes, icon, color, name, position)

    /** [addPage] with the title [title] (the screen's own title unless given) */
    fun addPage(page: ScreenId, title: String = page.title, icon: Int = 0, color: Int = 0, name: String? = null, position: Int = -1) =
        addTitledPage(page, title, icon, color, name, position)

    /** Same as [addPage] with a title */
    fun addPageByTitle(page: ScreenId, title: String, icon: Int = 0, color: Int = 0, name: String? = null, position: Int = -1) =
        addPage(page, title, icon, color, name, position)

    /** Same as [addPage] with a title */
    fun addTitledPage(page: ScreenId, title: String, icon: Int = 0, color: Int = 0, name: String? = null, position: Int = -1) =
        b(page, title, icon, color, name, position)

    /** Removes the page of [page], if there is one */
    fun removePage(page: ScreenId) = w(page)

    /** The position of [page]'s page; -1 if there is none */
    fun positionOf(page: ScreenId): Int = pageIndexOf(page)

    /** Same as [positionOf] */
    fun pageIndexOf(page: ScreenId): Int = getPageIndex(page)

    /** Same as [positionOf] */
    fun getPageIndex(page: ScreenId): Int = j(page)

    /** Brings the adapter and tabs up to date once pages were added or removed */
    fun onPagesChanged() = onPagesChanged(false, false)

    /**
     * Brings the adapter and tabs up to date once pages were added or removed; [reset] goes back
     * to the first page, moving there with an animation if [animate].
     */
    fun onPagesChanged(reset: Boolean, animate: Boolean) {
        if (!isInitialized)
            return
        val viewPager = getViewPager()
        viewPager.adapter?.notifyDataSetChanged() ?: return
        refreshTabs()
        if (reset && count > 0)
            viewPager.setCurrentItem(0, animate)
    }

    //endregion

    //region Set-up and state

    /** Sets the view pager up and selects the first page ([initPages]) */
    fun setUpPager(savedInstanceState: Bundle?) = restorePage(savedInstanceState)

    /**
     * Sets the pager up and selects the page saved in [state], else [position] when it is a page,
     * else [initialPage] or the first page.
     */
    fun restorePage(state: Bundle?, position: Int = -1) = initPages(state, position)

    fun initPages(savedInstanceState: Bundle?, initialPage: Int) = e(savedInstanceState, initialPage)

    fun savePagerState(outState: Bundle) = u(outState)

    /** Shows the current page as visible again */
    fun onResumePager() = q()

    /** Lays the pager out again: tabs, page margin and pages */
    fun updateLayout() = updatePagerLayout()

    fun updatePagerLayout() = z()

    /**
     * Runs [reloadContent] with the view to refresh ([viewToRefresh], else the page's view
     * [pageView]) once it is laid out.
     */
    fun reloadPage(layout: Int, viewToRefresh: View?, pageView: View?, reloadContent: (Pager, View?) -> Unit) {
        val view = viewToRefresh ?: pageView
        if (view == null || view.isLaidOut)
            reloadContent(this, view)
        else
            view.post { reloadContent(this, view) }
    }

    //endregion

    //region Selection

    /** Shows the page at [position] */
    fun selectPage(position: Int) = selectPageAt(position)

    /** Same as [selectPage] */
    fun selectPageAt(page: Int) = v(page)

    /** Shows the page of [page] */
    fun showPage(page: ScreenId) = selectPage(page)

    /** Same as [showPage] */
    fun selectPage(page: ScreenId) = selectPage(positionOf(page))

    override fun onPageSelected(position: Int) = p(position)

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

    override fun onPageScrollStateChanged(state: Int) {}

    /** The current page is on screen: it reports its scroll, so that the app bar lifts with it */
    fun onPageShown() {
        pageFragments[currentPage]?.notifyScrollChanged()
    }

    /**
     * A fragment is made for the page of [page] at [position]: the host may give it arguments
     * ([preparePageFragment]).
     */
    fun onPageFragmentAttached(position: Int, page: ScreenId, fragment: ScreenFragment) =
        preparePageFragment(page, fragment)

    /** Gives the fragment of [page] the arguments bundle the host fills */
    fun preparePageFragment(page: ScreenId, fragment: ScreenFragment) {
        if (fragment.arguments == null)
            fragment.arguments = Bundle()
    }

    /** A page fragment was created (or restored) for the page at [fragmentIndex] */
    fun onPageFragmentCreated(fragmentIndex: Int, page: ScreenId, fragment: ScreenFragment) {
        pageFragments.put(fragmentIndex, fragment)
        if (fragmentIndex == currentPage && fragment.isAdded)
            fragment.setUserVisibleHint(this.fragment?.userVisibleHint ?: true)
    }

    //endregion

    //region Passed on to the pages

    /** Whether back goes to the current page first; [tryDelegating] asks for it */
    fun shouldHandleBack(tryDelegating: Boolean): Boolean =
        tryDelegating && pageFragments[currentPage]?.isAdded == true

    /** Back goes to the current page first; true if it went back */
    fun handleBack(clearFocus: Boolean): Boolean {
        if (clearFocus)
            getViewPager().clearFocus()
        return shouldHandleBack(true) && pageFragments[currentPage]?.handleBackPressed() == true
    }

    /** Refreshes every page created so far */
    fun refresh() = t()

    /** The host became visible or hidden: so did its current page */
    fun onVisibilityChanged(visible: Boolean, userAction: Boolean) = n(visible, userAction)

    /** The host became visible or hidden by itself, not by the user's doing ([onVisibilityChanged]) */
    fun onVisibilityChanged(visible: Boolean) = onVisibilityChanged(visible, false)

    /**
     * Lifts the pager's own tabs while its content is scrolled ([lifted]); false when it has no
     * tabs to lift, so that the caller lifts something else.
     */
    fun liftOnScroll(lifted: Boolean): Boolean {
        val tabs = getTabLayout() ?: return false
        if (tabs.visibility != View.VISIBLE)
            return false
        tabs.elevation = if (lifted) appBarElevation else 0f
        return true
    }

    /** Same as [liftOnScroll] */
    fun liftAppBar(lifted: Boolean): Boolean = liftOnScroll(lifted)

    //endregion

    //region The short names of the compiled callers

    /** [addPageRes]: adds a page titled by the string resource [titleRes] */
    fun a(page: ScreenId, titleRes: Int, icon: Int, color: Int, name: String?, position: Int) {
        val context = fragment?.context ?: toolbarActivity
        val title = if (titleRes != 0 && context != null) context.getString(titleRes) else page.title
        b(page, title, icon, color, name, position)
    }

    /** [addTitledPage]: adds a page titled [title] */
    fun b(page: ScreenId, title: String, icon: Int, color: Int, name: String?, position: Int) {
        val index = if (position < 0 || position > pages.size) pages.size else position
        pages.add(index, page)
        pageTitles.add(index, title)
        pageIcons.add(index, icon)
        pageColors.add(index, color)
        pageNames.add(index, name ?: page.name)
        onPagesChanged(false, false)
    }

    /** [initPages]: sets the pager up and selects the first page */
    fun e(savedInstanceState: Bundle?, initialPage: Int) {
        val viewPager = getViewPager()
        if (offscreenPages > 0)
            viewPager.offscreenPageLimit = offscreenPages
        viewPager.pageMargin = pageMarginSize()
        viewPager.removeOnPageChangeListener(this)
        viewPager.addOnPageChangeListener(this)
        if (viewPager.adapter == null)
            viewPager.adapter = createAdapter()
        isInitialized = true
        setUpTabs()

        val saved = savedInstanceState?.getInt(CURRENT_PAGE, -1) ?: -1
        restoredPage = saved
        val page = when {
            saved in 0 until count -> saved
            initialPage in 0 until count -> initialPage
            this.initialPage in 0 until count -> this.initialPage
            else -> 0
        }
        currentPage = page
        if (count > 0) {
            viewPager.setCurrentItem(page, false)
            // The listener is not told about the item the pager starts on
            if (page == 0)
                onPageSelected(0)
        }
    }

    /**
     * [restorePage] of [savedInstanceState] at [position]; with bit 2 of [mask] set, at the default
     * position instead.
     */
    fun f(savedInstanceState: Bundle?, position: Int, mask: Int, marker: Any?) =
        restorePage(savedInstanceState, if (mask and 2 != 0) -1 else position)

    /** [getInitialPage]: the host's "first_page" argument or extra; -1 for none */
    fun g(): Int =
        fragment?.arguments?.getInt("first_page", -1)?.takeIf { it >= 0 }
            ?: toolbarActivity?.intent?.getIntExtra("first_page", -1)
            ?: -1

    /** [tabMode] */
    fun h(): Int = tabMode()

    /** [isTabLayoutFixed]: the tabs aren't scrollable */
    fun i(): Boolean = !tabsScrollable()

    /** [getPageIndex]: the position of [page]'s page, -1 if there is none */
    fun j(page: ScreenId): Int = pages.indexOf(page)

    /** Back goes to the current page ([handleBack]) */
    fun k(): Boolean = handleBack(false)

    /** [onVisibilityChanged]: the current page becomes visible or hidden with the host */
    fun n(visible: Boolean, userAction: Boolean) {
        pageFragments[currentPage]?.setUserVisibleHint(visible)
    }

    /** [onPageSelected]: the page at [position] becomes the current, visible one */
    fun p(position: Int) {
        val previous = currentPage
        currentPage = position
        if (previous != position)
            pageFragments[previous]?.setUserVisibleHint(false)
        pageFragments[position]?.setUserVisibleHint(true)
        isReady = true
        getViewPager().post(PagerResumeAction(this))
    }

    /** [onResumePager]: the current page is visible again */
    fun q() {
        if (!isInitialized)
            return
        pageFragments[currentPage]?.setUserVisibleHint(fragment?.userVisibleHint ?: true)
        getViewPager().post(PagerResumeAction(this))
    }

    /** [refresh]: refreshes every page created so far */
    fun t() {
        isRefreshing = true
        try {
            pageFragments.forEach { _, page -> page.refresh() }
        } finally {
            isRefreshing = false
        }
    }

    /** [savePagerState]: saves the current page */
    fun u(outState: Bundle) {
        outState.putInt(CURRENT_PAGE, currentPage)
    }

    /** [selectPageAt]: shows the page at [page], unless the selection is locked */
    fun v(page: Int) {
        if (page !in 0 until count || isPagerLocked())
            return
        if (isInitialized)
            getViewPager().post(PagerSetCurrentPage(this, page))
        else
            currentPage = page
    }

    /** [removePage]: removes the page of [page], if there is one */
    fun w(page: ScreenId) {
        val index = positionOf(page)
        if (index < 0)
            return
        pages.removeAt(index)
        pageTitles.removeAt(index)
        pageIcons.removeAt(index)
        pageColors.removeAt(index)
        pageNames.removeAt(index)
        onPagesChanged(false, false)
    }

    /** [setPagingEnabled]: lets swiping move between pages, or not; true if that changed */
    fun x(enable: Boolean): Boolean {
        val state = stateOf(this)
        val changed = state.pagingEnabled != enable
        state.pagingEnabled = enable
        return changed
    }

    /** [updatePagerLayout]: lays the tabs, the page margin and the pages out again */
    fun z() {
        if (!isInitialized)
            return
        val viewPager = getViewPager()
        viewPager.pageMargin = pageMarginSize()
        viewPager.adapter?.notifyDataSetChanged()
        refreshTabs()
    }

    //endregion

    /** What the pager keeps for a host that doesn't keep it itself */
    class State {
        var pageLimit = 0
        var pagingEnabled = true
        var pagerLocked = false
        var tabsLocked = false
        var tabsEnabled = true
        var tabsVisible = true
        var refreshing = false
        var smoothScroll = false
        var initialized = false
        var ready = false
        var restoredPage = -1
    }

    companion object {
        /** Key of the current page in saved state */
        const val CURRENT_PAGE = "pager_current_page"

        private val states = WeakHashMap<Pager, State>()

        /** The state the pager keeps for [pager] */
        fun stateOf(pager: Pager): State = synchronized(states) { states.getOrPut(pager) { State() } }
    }
}

/** The view pager ([Pager.getViewPager]) */
val Pager.viewPager: ViewPager
    get() = getViewPager()

/** The tabs ([Pager.getTabLayout]) */
val Pager.tabLayout: TabLayout?
    get() = getTabLayout()

/** The fragment of the current page, once created */
val Pager.currentFragment: ScreenFragment?
    get() = pageFragments[currentPage]

/** The number of pages ([Pager.count]) */
val Pager.pageCount: Int
    get() = count

/** True while the first page is shown */
fun Pager.isFirstPage(): Boolean = currentPage <= 0

/** True while the last page is shown */
fun Pager.isLastPage(): Boolean = currentPage >= count - 1

/** Shows the page at [page] ([Pager.selectPage]) */
fun Pager.goToPage(page: Int) = selectPage(page)
