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
import com.dorderio.core.util.Search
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

    /** The page to start on and to show when the pages are made anew ([offscreenPages] are kept beside it) */
    override var pageLimit = 0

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

    override val count get() = pages.size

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
        get() = useTabs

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
        get() = activity as? ToolbarActivity

    override val offscreenPages: Int
        get() = 1

    override val swipeDisabled: Boolean
        get() = !swipeEnabled

    /** Whether the pages have tabs ([hasTabs]); the first of [useTabs] and [useTabs()][useTabs] */
    open val useTabs: Boolean
        get() = useTabs()

    /** Same as [useTabs] */
    open fun useTabs(): Boolean = false

    /** Whether swiping moves between pages ([swipeDisabled] negated) */
    open val swipeEnabled: Boolean
        get() = true

    /** Whether the screen shows a loading state while its pages are not there yet */
    open fun isLoadingStateNeeded(): Boolean = true

    /** How long a page switch requested by the screen waits, in ms */
    open val switchDelay: Long
        get() = 0L

    /** How many search suggestions the screen offers before the field is typed in; 0 for none */
    open val suggestionHint: Int
        get() = 0

    /** Whether the screen shows one page only, so that it needs no tabs */
    open val isSinglePageMode: Boolean
        get() = count <= 1

    /** Whether the screen's search looks through all templates, not only the current page's */
    open val canSearchAllTemplates: Boolean
        get() = false

    /** Whether the tabs are used ([isTabsEnabled]) */
    val tabsEnabled: Boolean
        get() = isTabsEnabled

    /**
     * Turned off by the create screen; the pager keeps [offscreenPages] pages beside the current one
     * and starts on [pageLimit] either way.
     */
    var opticalPageLimit = true

    /** The page to start on: the "first_page" argument, else the first page */
    val defaultPage: Int
        get() = arguments?.getInt("first_page", 0)?.coerceAtLeast(0) ?: 0

    /** True when this screen was made again from a saved state */
    var restored = false
        private set

    /**
     * True while the screen comes back (from [onResume] to the next frame) or makes its pages again
     * ([reload]): tabs selected meanwhile are selected by the pager again, not by the user.
     */
    var resumed = false
        private set

    /** Takes up the page [page] saved in the state this screen is made again from ([restored]) */
    open fun restorePage(page: Int) {}

    /** Adds the pages from the screen's content ([loadFormats]) */
    open fun loadPagerContent() = loadFormats()

    /** Adds one page per format the screen shows */
    open fun loadFormats() {}

    /** A refresh of the pages ended without changing them: the tabs are brought up to date */
    fun onPagerRefreshed() {
        isRefreshing = false
        onPagesChanged(false, false)
    }

    /**
     * Makes the pages again ([addPages]), from the first page when [reset]; the page fragments made
     * so far are dropped.
     */
    fun reload(reset: Boolean) {
        pages.clear()
        titles.clear()
        pageIds.clear()
        pageIcons.clear()
        pageNames.clear()
        pageFragments.clear()
        // The pager hears of the pages once all are added, not of each on its own
        val initialized = isInitialized
        isInitialized = false
        addPages()
        isInitialized = initialized
        resumed = true
        onPagesChanged(reset, false)
        resumed = false
    }

    /** The search field opened with [query]; true if the screen handled it */
    open fun onSearchOpened(query: String): Boolean = false

    /** How choosing the search suggestion [suggestion] submits */
    open fun onSuggestionClick(suggestion: Any?): Search.Submit = Search.Submit.SUGGESTION

    /**
     * Adds [page] with the tab title [title], the tab icon [iconId] and the tab name [testKey] (its
     * content description, [pageNames]) at [position] (-1 for the end). Without a position an
     * icon-only tab becomes the first tab: a leading tab, such as Create's settings tab, which the
     * screen counts in front of its category pages; a titled tab goes to the end.
     */
    fun addPage(page: ScreenId, title: String = "", testKey: String, iconId: Int = 0, position: Int = if (iconId != 0) 0 else -1) =
        addPage(page, title, iconId, 0, testKey, position)

    /** The layout of the tabs' own views, as the last [addPage] with a [tabView] gave it; 0 for standard tabs */
    private var tabViewLayoutId = 0

    override val tabViewLayout: Int
        get() = tabViewLayoutId

    /**
     * Adds [page] with the tab title [title] at [position] (-1 for the end); its tab is made from the
     * layout [tabView] ([tabViewLayout]) and named [tabKey] (its content description, [pageNames]).
     */
    fun addPage(page: ScreenId, title: String, tabView: Int, tabKey: String, position: Int = -1) {
        tabViewLayoutId = tabView
        addPage(page, title, 0, 0, tabKey, position)
    }

    /** [addPage] with the title from the string resource [titleId] */
    fun addPageWithTitleId(page: ScreenId, titleId: Int, iconId: Int = 0, testKey: String, position: Int = -1) =
        addPage(page, getString(titleId), iconId, 0, testKey, position)

    /** The style of the pages; 0 for the plain one, higher for variants */
    open fun getPageStyle(): Int = 0

    /**
     * The tab layout's mode ([TabLayout.MODE_FIXED], [TabLayout.MODE_SCROLLABLE], [TabLayout.MODE_AUTO]);
     * any other value leaves the pager's own choice ([Pager.tabMode])
     */
    override fun getTabMode(): Int = super<Pager>.tabMode()

    override fun tabMode(): Int = getTabMode().takeIf { it in 0..2 } ?: super<Pager>.tabMode()

    /** Whether the screen shows its messages in a snackbar of its own */
    open fun getHasSnackbar(): Boolean = false

    /** Whether the screen can be searched */
    open fun isSearchEnabled(): Boolean = false

    /** Whether the screen's toolbar floats above its pages */
    open fun isFloatingToolbar(): Boolean = false

    /** How long moving between pages takes, in ms */
    open fun getPageTransitionDuration(): Long = 0L

    /** Same as [getPageTransitionDuration] */
    open fun getTransitionDuration(): Long = getPageTransitionDuration()

    /** Whether the tabs are fixed (not scrollable) */
    open fun isTabsFixed(): Boolean = i()

    override val isTabLayoutFixed: Boolean
        get() = isTabsFixed()

    /** Whether the screen is shown as a bottom sheet */
    open val isBottomSheet: Boolean
        get() = false

    /** Whether the page fragments are kept when they leave the screen */
    open val keepFragmentAlive: Boolean
        get() = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        restored = savedInstanceState != null
        if (savedInstanceState?.containsKey(Pager.CURRENT_PAGE) == true)
            restorePage(savedInstanceState.getInt(Pager.CURRENT_PAGE))
    }

    override fun initContent(savedInstanceState: Bundle?) {
        onCreateView(savedInstanceState)
        restorePage(savedInstanceState)
    }

    /** Adds the screen's pages ([addPage]); it runs once the views are made, while the screen has none */
    open fun addPages() = loadPagerContent()

    override fun onCreateView(savedInstanceState: Bundle?) {
        super.onCreateView(savedInstanceState)
        if (count == 0)
            addPages()
    }

    /** Gives the fragment made for [page] at [position] what it needs from this screen, such as its arguments */
    open fun registerPage(position: Int, page: ScreenId, pageFragment: ScreenFragment) {}

    override fun onPageFragmentAttached(position: Int, page: ScreenId, fragment: ScreenFragment) {
        super<Pager>.onPageFragmentAttached(position, page, fragment)
        registerPage(position, page, fragment)
    }

    override fun refresh() = super<Pager>.refresh()

    @CallSuper
    override fun onPagesChanged(reset: Boolean, animate: Boolean) = super<Pager>.onPagesChanged(reset, animate)

    final override fun positionOf(page: ScreenId): Int = super<Pager>.positionOf(page)

    final override fun addPage(page: ScreenId, titleId: Int, icon: Int, id: Int, name: String?, position: Int) =
        super<Pager>.addPage(page, titleId, icon, id, name, position)

    final override fun addPage(page: ScreenId, title: String, icon: Int, id: Int, name: String?, position: Int) =
        super<Pager>.addPage(page, title, icon, id, name, position)

    /** The screen is shown: its pages are made anew from what it holds now ([reload]) */
    override fun onVisibilityChanged(visible: Boolean, userAction: Boolean) {
        if (visible && view != null) {
            reload(false)
            selectPage(pageLimit)
        }
        super<Pager>.onVisibilityChanged(visible, userAction)
    }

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
        return super.handleBackPressed() || super<Pager>.handleBack(false)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // Tabs are rebuilt so they match the new configuration.
        refreshTabs()
    }

    override fun shouldHandleBack(tryDelegating: Boolean) = super<Pager>.shouldHandleBack(tryDelegating)

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        super<Pager>.savePagerState(outState)
    }

    final override fun restorePage(state: Bundle?, position: Int) {
        // The position argument is ignored; the "first_page" fragment argument is used instead, or
        // pageLimit when it is absent.
        super<Pager>.restorePage(state, arguments?.getInt("first_page", -1)?.takeIf { it >= 0 } ?: pageLimit)
    }

    override fun onResume() {
        super.onResume()

        resumed = true
        view?.post { resumed = false } ?: run { resumed = false }

        if (!inflateFailed)
            super<Pager>.onResumePager()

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
                    val page = pendingPage!!
                    pendingPage = null
                    showPage(page)
                }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Cached views belong to the destroyed view, so the cache is emptied here.
        clearViews()
    }

    private var viewCache: HashMap<Int, View?>? = null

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
