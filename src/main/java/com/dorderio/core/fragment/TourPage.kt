/*
 * Base for tour pages whose layout is looked up by name from the page's title and number, and
 * whose root view takes the window insets as margins or padding. getPageLayout builds the name,
 * layoutId and fallbackLayoutId choose between its plain and fallback forms, and initContent
 * installs an insets listener on rootView that applies the insets again each time they are
 * dispatched.
 */
package com.dorderio.core.fragment

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import com.dorderio.app.activity.main.IntroTour
import com.dorderio.core.util.lowerCaseLocaleIndependent
import ui.setOnApplyInsetsListener as handleWindowInsets
import resources.resourceId
import logging.logException
import pages.PaddingOnlyPage
import res.R
import tours.NoBottomInsetPage
import views.setPaddingTop as setTopPadding

abstract class TourPage : ScreenFragment() {

    /**
     * Builds the name from a prefix, the title lowercased with spaces turned to underscores, and
     * the one-based page number, then resolves it; for title "Quick Start" and page 0 the plain
     * name is fragment_tour_quick_start_1. A missing plain layout (id 0) is logged; a missing
     * fallback is not, as fallbackLayoutId swaps in fragment_fallback.
     */
    fun getPageLayout(includingFallback: Boolean): Int {
        val layoutName =
            "${if (includingFallback) "fragment_tour_fallback_" else "fragment_tour_"}${title.orEmpty().lowerCaseLocaleIndependent().replace(' ', '_')}_${page + 1}"
        return layoutName.resourceId("layout").also {
            if (!includingFallback && it == 0)
                logException(Exception("Invalid tour page layout: $layoutName"))
        }
    }

    open val isFallbackEnabled: Boolean
        get() = false

    override val fallbackLayoutId: Int
        get() {
            val layout = getPageLayout(true)
            return if (layout == 0) R.layout.fragment_fallback else layout
        }

    override val layoutId: Int
        get() = if (isFallbackEnabled) getPageLayout(true) else getPageLayout(false)

    open val rootView: View
        get() = requireView()

    override fun initContent(savedInstanceState: Bundle?) {
        rootView.apply {
            // The paddings are captured once, so each insets pass adds to the layout's own padding
            // instead of piling onto the previous pass.
            val initialTopPadding = paddingTop
            val initialBottomPadding = paddingBottom
            val initialLeftPadding = paddingLeft
            val initialRightPadding = paddingRight
            handleWindowInsets { v, insets ->
                if (this@TourPage is IntroTour) {
                    val marginParams = v.layoutParams as? ViewGroup.MarginLayoutParams
                    if (marginParams != null)
                        marginParams.topMargin = insets.systemWindowInsetTop
                    else
                        this@TourPage.rootView.setTopPadding(initialTopPadding + insets.systemWindowInsetTop)
                }

                // Pages marked PaddingOnlyPage, or whose root has no margin parameters, take the
                // insets as padding; the others take them as margins. NoBottomInsetPage pages
                // leave out the bottom inset either way.
                val params = if (this@TourPage !is PaddingOnlyPage && v.layoutParams is ViewGroup.MarginLayoutParams)
                    v.layoutParams as ViewGroup.MarginLayoutParams?
                else
                    null

                if (params != null) {
                    if (this@TourPage !is NoBottomInsetPage)
                        params.bottomMargin = insets.systemWindowInsetBottom

                    params.leftMargin = insets.systemWindowInsetLeft
                    params.rightMargin = insets.systemWindowInsetRight
                    v.requestLayout()
                } else {
                    val left = initialLeftPadding + insets.systemWindowInsetLeft
                    val top = v.paddingTop
                    val right = initialRightPadding + insets.systemWindowInsetRight
                    val bottom = initialBottomPadding + if (this@TourPage !is NoBottomInsetPage) insets.systemWindowInsetBottom else 0

                    v.setPadding(left, top, right, bottom)
                }
            }
        }
    }

    override fun clearViews() {
    }

    override fun onDestroyView() {
        super.onDestroyView()

        clearViews()
    }
}
