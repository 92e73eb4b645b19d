/*
 * Snaps the pager's tab strip to the current page without animation, and does nothing when there
 * is no tab layout.
 */
package com.dorderio.core.base

internal class PagerScrollToCurrentPage(private val pager: Pager) : () -> Unit {
    override fun invoke() {
        pager.tabLayout?.setScrollPosition(pager.currentPage, 0f, false)
    }
}
