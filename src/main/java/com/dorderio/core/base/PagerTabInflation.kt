/*
 * Runs once for each inflated tab view. It colors the view's text, installs the view as the tab's
 * custom view if the tab has none, and decrements a pending counter that every tab's callback in
 * the same pass shares under one lock. The callback that brings the counter to zero schedules a
 * single scroll of the tab strip to the current page after layout.
 */
package com.dorderio.core.base

import android.content.res.ColorStateList
import android.view.View
import android.widget.TextView
import com.google.android.material.tabs.TabLayout
import resources.isTablet
import kotlin.jvm.internal.Ref
import logging.logException as logThrowable
import com.dorderio.core.util.onLaidOut as afterLayout

internal class PagerTabInflation(
    private val tab: TabLayout.Tab?,
    private val index: Int,
    private val customLayout: Int,
    private val pager: Pager,
    private val lock: Any,
    private val pendingInflation: Ref.IntRef,
    private val tabTextColors: ColorStateList
) : (Pager, View) -> Unit {
    override fun invoke(pager: Pager, view: View) {
        val textView = view.findViewById<View>(android.R.id.text1) as? TextView
        textView?.setTextColor(tabTextColors)

        // The tab keeps any custom view it already has, so a repeated call does not replace it.
        if (tab?.customView == null) {
            // A failure while setting the description or the text is logged and swallowed, so the
            // view is still installed and the counter still drops.
            try {
                // An index past the end of pageTitles sets a null description instead of throwing.
                tab?.contentDescription = pager.pageTitles.getOrNull(index)
            } catch (t: Throwable) {
                logThrowable(6, t)
            }
            if (textView != null) {
                try {
                    tab?.text = textView.text
                } catch (t: Throwable) {
                    logThrowable(6, t)
                }
            }
            tab?.customView = view
        }

        // Decrementing under the lock gives each callback its own result, so exactly one of them
        // sees 0; with three tabs the results are 2, 1 and 0.
        val remaining = synchronized(lock) { --pendingInflation.element }

        if (remaining == 0) {
            pager.tabLayout?.afterLayout {
                // For 6 pages, page 3 scrolls (3 >= 6/2) but page 2 does not; for 5 pages the
                // integer division gives 2, so page 2 scrolls. On a tablet the scroll always
                // happens.
                if ((!pager.isSmoothScrolling && pager.currentPage >= pager.pageCount / 2) || isTablet)
                    pager.tabLayout?.setScrollPosition(pager.currentPage, 0f, false)
            }
        }
    }
}
