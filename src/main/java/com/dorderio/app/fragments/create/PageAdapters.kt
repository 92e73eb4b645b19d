package com.dorderio.app.fragments.create

import androidx.viewpager.widget.PagerAdapter
import com.dorderio.core.fragment.ScreenFragment

/**
 * The adapter of the pager this screen is a page of ([ScreenFragment.pager]); null outside a pager
 * or while the pager has no view or adapter yet.
 */
val ScreenFragment.pagerAdapter: PagerAdapter?
    get() = pager?.let { pager -> runCatching { pager.getViewPager().adapter }.getOrNull() }
