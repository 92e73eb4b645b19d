package com.dorderio.core.fragment

import android.os.Bundle
import android.view.View
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.flyers.R
import com.google.android.material.tabs.TabLayout
import common.ScreenId

/**
 * A paged screen ([PagerScreenFragment]) with a layout of its own ([layoutId], holding the view
 * pager "vp" and maybe the tabs "tl"): the screen sets its views up in [onCreateView] and adds
 * its pages in [showPdfTour] when it has none yet; then the pager is set up.
 */
abstract class PagerPage : PagerScreenFragment() {

    /** The screen this is */
    abstract override val screen: ScreenId

    /** The screen's layout; it holds the view pager "vp" and may hold the tabs "tl" */
    open fun layoutId(): Int = R.layout.fragment_tab_pager

    /** The screen's menu; -2 for none */
    open fun menuId(): Int = -2

    /** Whether the screen shows the activity's toolbar */
    open fun showsToolbar(): Boolean = true

    /** Adds the pages of the screen's tour; a screen without one adds none */
    open fun showPdfTour() {}

    /** Sets the screen's views up, before the pager is */
    override fun onCreateView(savedInstanceState: Bundle?) {}

    /** The view of the screen's layout with the [id] */
    open fun findViewById(id: Int): View? = view?.findViewById(id)

    /** Forgets views looked up by [findViewById] */
    override fun clearViewCache() {
        clearViews()
    }

    final override val layoutId: Int
        get() = layoutId()

    override fun getMenu(): Int = menuId()

    /** The position of the page shown */
    val pagePosition: Int
        get() = currentPage

    /** The tabs of the pages */
    val pagerTabs: TabLayout?
        get() = getTabLayout()

    /** The action bar of the activity showing the screen */
    private val actionBar
        get() = (activity as? ToolbarActivity)?.supportActionBar

    override fun initContent(savedInstanceState: Bundle?) {
        onCreateView(savedInstanceState)
        if (count == 0)
            showPdfTour()
        restorePage(savedInstanceState)
        if (!showsToolbar())
            actionBar?.hide()
    }

    override fun onDestroyView() {
        if (!showsToolbar())
            actionBar?.show()
        super.onDestroyView()
        clearViewCache()
    }
}
