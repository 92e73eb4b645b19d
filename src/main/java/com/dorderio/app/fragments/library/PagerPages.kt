package com.dorderio.app.fragments.library

import androidx.annotation.StringRes
import com.dorderio.core.base.Pager
import common.ScreenId

/** Adds the page of [page], titled by the string [titleRes], its tab tagged [tag] for tests ([Pager.addPage]) */
fun Pager.with(page: ScreenId, @StringRes titleRes: Int, tag: String? = null) =
    addPage(page, titleRes, name = tag)

/** Whether the tabs keep a fixed width each ([Pager.fixedTabs]) rather than scrolling */
fun Pager.shouldUseFixedTabs(): Boolean = fixedTabs

/**
 * Makes the fragments of the pages again, so that each is given its arguments anew
 * ([Pager.onPageFragmentAttached]); [reset] goes back to the first page, moving there with an
 * animation if [animate], else the page shown stays.
 */
fun Pager.recreatePages(reset: Boolean, animate: Boolean) {
    val viewPager = getViewPager()
    val position = if (reset) 0 else viewPager.currentItem
    pageFragments.clear()
    viewPager.adapter = createPagerAdapter()
    refreshTabs()
    if (count > 0)
        viewPager.setCurrentItem(position.coerceAtMost(count - 1), animate)
}
