/*
 * Switches the view pager to a fixed page, unless the shown fragment reports that it cannot
 * resume.
 */
package com.dorderio.core.base

import support.isResumable

internal class PagerSetCurrentPage(private val pager: Pager, private val page: Int) : () -> Unit {
    override fun invoke() {
        // A null current fragment makes the comparison true, so the switch still happens when no
        // fragment is shown.
        if (pager.currentFragment?.isResumable != false)
            pager.viewPager.currentItem = page
    }
}
