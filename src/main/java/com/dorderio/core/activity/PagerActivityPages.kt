package com.dorderio.core.activity

import androidx.viewpager.widget.ViewPager

/*
 * The pages of a PagerActivity under the names some screens call them by.
 */

/** The activity's view pager; see [PagerActivity.getViewPager]. */
val PagerActivity.viewPager: ViewPager
    get() = getViewPager()

/**
 * Makes the pages again from what the activity shows now (after its content changed), staying on
 * the page shown; see [PagerActivity.refreshPages].
 */
fun PagerActivity.reloadPages() = refreshPages(false, false)
