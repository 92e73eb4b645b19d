/*
 * Shows a set of screen pages as tabs over a ViewPager inside a native dialog that spans the
 * window width and wraps its content's height. Page lists, flags and the current page index are
 * stored in this class's own fields, while most paging behaviour is delegated to the Pager
 * interface's default methods through super<Pager> calls. Page selections made while the fragment
 * is not alive are held in pendingPageIndex or pendingPage. onResume applies them once the
 * ViewPager has had a global layout.
 */
package com.dorderio.core.fragment

import android.app.Dialog
import android.content.res.Configuration
import android.os.Bundle
import android.util.SparseArray
import android.view.View
import android.view.WindowManager
import androidx.annotation.CallSuper
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.dorderio.core.R
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.Pager
import com.dorderio.core.util.onGlobalLayout as onGlobalLayout2
import com.google.android.material.tabs.TabLayout
import extensions.isAlive
import common.ScreenId
import resources.attributeColor as colorAttr
import screen.pageMargin
import resources.backgroundColor as windowBackgroundColor

abstract class PagerDialogFragment : DialogScreenFragment(), Pager {
    final override fun getDialogType() = DialogScreenFragment.Type.NATIVE

    override val layoutResource get() = R.layout.fragment_wrap_content_pager

    private var currentPageIndex = 0

    /**
     * The setter only records the index; it does not move the ViewPager.
     */
    override var currentPage: Int get() = currentPageIndex

        set(page) {
        currentPageIndex = page
    }

    final override fun asFragment(): Fragment {
        return this
    }

    final override fun hostToolbarActivity(): ToolbarActivity? = null

    /**
     * Starts at 0 and is only changed through the Pager contract.
     */
    final override var pageLimit = 0
    private var swipeEnabled = false
    private var showTabs = false
    private var tabsLocked = false

    final override val pageFragments = SparseArray<ScreenFragment>()
    final override val pageItems = ArrayList<ScreenId>()
    final override val pageTitles = ArrayList<String>()
    final override val pageIcons = ArrayList<Int>()
    final override val pageTypes = ArrayList<Int>()
    final override val pageNames = ArrayList<String>()

    /**
     * A page counts once it is in pageItems; the other page lists play no part in the count.
     */
    override val count: Int
        get() = pageItems.size

    /**
     * Called when the dialog is shown, so the window is sized only after the dialog exists.
     */
    override fun onSheetShown(dialog: Dialog) {
        dialog.window?.setLayout(
            WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT
        )
    }

    final override fun initPages(savedInstanceState: Bundle?, initialPage: Int) {
        // The initialPage argument is ignored; the first page comes from the "first_page" fragment
        // argument. For example, first_page = 2 gives 2, while missing arguments or a missing key
        // give -1.
        super<Pager>.initPages(savedInstanceState, arguments?.getInt("first_page", -1) ?: -1)
    }


    final override fun setSwipeEnabled(enabled: Boolean) {
        swipeEnabled = enabled
    }

    final override fun isSwipeEnabled() = swipeEnabled

    /**
     * The pager never reports being locked, and setPagerLocked below stores nothing.
     */
    override fun isPagerLocked(): Boolean = false

    final override fun setPagerLocked(locked: Boolean) {}

    final override fun setTabsLocked(locked: Boolean) {
        tabsLocked = locked
    }

    final override fun areTabsLocked() = tabsLocked

    final override val fragments get() = pageFragments

    final override fun setTabsShown(show: Boolean) {
        showTabs = show
    }

    final override fun areTabsShown() = showTabs

    /**
     * Returns null before the view exists, whereas getViewPager uses requireView and throws in
     * that case.
     */
    override fun getTabs(): TabLayout? = view?.findViewById<TabLayout>(R.id.tl)

    override fun getViewPager(): ViewPager = requireView().findViewById<ViewPager>(R.id.vp)

    override fun createPagerAdapter(): PagerAdapter = ScreenPagerAdapter(this)

    /**
     * Throws if no adapter has been set on the ViewPager yet.
     */
    override fun getPagerAdapter(): PagerAdapter = getViewPager().adapter!!

    final override fun addPage(
        page: ScreenId,
        title: String,
        resource: Int,
        tint: Int,
        name: String?,
        position: Int
    ) = super<Pager>.addPage(page, title, resource, tint, name, position)

    final override fun addPageRes(
        page: ScreenId,
        titleRes: Int,
        resource: Int,
        tint: Int,
        name: String?,
        position: Int
    ) = super<Pager>.addPageRes(page, titleRes, resource, tint, name, position)

    final override fun pageIndexOf(page: ScreenId): Int = super<Pager>.pageIndexOf(page)

    override fun tabIconInactiveColor() = colorAttr(R.attr.iconInactive)

    override fun tabIndicatorColor(): Int = super<Pager>.tabIndicatorColor()

    override fun tabsScrollable(): Boolean = super<Pager>.tabsScrollable()

    override fun tabIconActiveColor(): Int = super<Pager>.tabIconActiveColor()

    override fun pageMarginSize() = pageMargin()

    override fun tabMode() = 1

    override fun handleBack(clearFocus: Boolean): Boolean = super<Pager>.handleBack(clearFocus)

    override fun updatePagerLayout() = super<Pager>.updatePagerLayout()

    override fun refresh() = super<Pager>.refresh()

    @CallSuper
    override fun onVisibilityChanged(visible: Boolean, userAction: Boolean) = super<Pager>.onVisibilityChanged(visible, userAction)

    /**
     * Ignores layout and pageView and just hands this pager and viewToRefresh to reloadContent.
     */
    override fun reloadPage(layout: Int, viewToRefresh: View?, pageView: View?, reloadContent: (Pager, View?) -> Unit) {
        reloadContent(this, viewToRefresh)
    }

    override fun onPageFragmentCreated(fragmentIndex: Int, page: ScreenId, fragment: ScreenFragment) = super<Pager>.onPageFragmentCreated(fragmentIndex, page, fragment)

    override fun setUpContent(savedInstanceState: Bundle?) {
        // setUpPager runs first, so the ViewPager and tabs are in place before their colours are
        // set.
        setUpPager(savedInstanceState)
        val backgroundColor = windowBackgroundColor()
        view?.setBackgroundColor(backgroundColor)
        getViewPager().setBackgroundColor(backgroundColor)
        getTabs()?.elevation = 0f
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Pager state is added after the fragment's own state in the same bundle.
        savePagerState(outState)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Re-lays out the pager for the new configuration.
        updatePagerLayout()
    }

    override fun onResume() {
        super.onResume()
        if (!fallbackLayoutUsed)
            onResumePager()

        // Waits for a global layout of the ViewPager so that the pages exist before one is picked.
        if (!fallbackLayoutUsed && (pendingPageIndex > -1 || pendingPage != null)) {
            (requireView().findViewById<ViewPager>(R.id.vp)).onGlobalLayout2(this@PagerDialogFragment) { pager ->
                if (pendingPageIndex > -1) {
                    // Jumps without a scroll animation; a pending index takes priority, so a
                    // pendingPage that was also set stays stored until a later onResume.
                    pager.setCurrentItem(pendingPageIndex, false)
                    pendingPageIndex = -1
                } else {
                    val page = pendingPage!!
                    // pendingPage is cleared before selectPage, so if selectPage stores a new
                    // pending page because the fragment is no longer alive, that value is kept.
                    pendingPage = null
                    selectPage(page)
                }
            }
        }
    }

    /**
     * -1 means no index is pending; a newer call overwrites an older one.
     */
    private var pendingPageIndex = -1
    private var pendingPage: ScreenId? = null

    override fun selectPageAt(page: Int) {
        // While not alive, the index is kept for onResume rather than sent to the pager.
        if (isAlive)
            super<Pager>.selectPageAt(page)
        else
            pendingPageIndex = page
    }

    final override fun selectPage(page: ScreenId) {
        if (isAlive)
            super<Pager>.selectPage(page)
        else
            pendingPage = page
    }

    override fun onPageSelected(position: Int) = super<Pager>.onPageSelected(position)

    /**
     * Scroll callbacks from the ViewPager are deliberately ignored.
     */
    override fun onPageScrollStateChanged(state: Int) {}
    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
}
