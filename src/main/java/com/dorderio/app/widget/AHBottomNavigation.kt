/*
 * Subclasses the AHBottomNavigation library view so that a navigation bar inset is applied on size
 * changes and when k() runs, followed each time by BottomTab.updateNavigation. Callers set
 * navigationBarInset before those hooks fire. attachFabBehavior separately prepares a floating
 * action button so AHBottomNavigationFabBehavior moves it with the bar.
 */
package com.dorderio.app.widget

import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.ViewGroup
import androidx.coordinatorlayout.widget.CoordinatorLayout
import resources.dimen as dimensionPixelSize
import com.dorderio.app.BottomTab
import com.dorderio.flyers.R
import com.google.android.material.floatingactionbutton.FloatingActionButton
import logging.log

/**
 * Exposes [navigationBarInset], handling the insets through [applyNavigationBarInset].
 */
class AHBottomNavigation : com.aurelhubert.ahbottomnavigation.AHBottomNavigation {

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * Stays 0 until set; any value of 0 or less makes applyNavigationBarInset do nothing.
     */
    var navigationBarInset = 0

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        applyNavigationBarInset()
        BottomTab.updateNavigation(this)
    }

    override fun k() {
        a()
        applyNavigationBarInset()
        BottomTab.updateNavigation(this)
    }

    fun applyNavigationBarInset() {
        if (navigationBarInset > 0)
            try {
                // The library's navigation bar height field, looked up by its shrunk name
                com.aurelhubert.ahbottomnavigation.AHBottomNavigation::class.java.getDeclaredField("d2").apply {
                    isAccessible = true
                    setInt(this@AHBottomNavigation, navigationBarInset)
                }

                // Above API 29 the view is pulled down by a negative bottom margin, e.g. inset 48
                // gives bottomMargin -48.
                if (Build.VERSION.SDK_INT > 29)
                    (layoutParams as? ViewGroup.MarginLayoutParams)?.apply {
                        bottomMargin = -navigationBarInset
                    }.also { requestLayout() }
                else
                    getChildAt(0).apply {
                        // Otherwise the first child grows instead, e.g. bar height 56 plus inset
                        // 48 gives 104.
                        layoutParams.height = dimensionPixelSize(R.dimen.bottom_navigation_height) + navigationBarInset
                    }.requestLayout()
            } catch (t: Throwable) {
                // Reflection or layout failures are logged, not thrown, leaving the bar
                // unadjusted.
                log(6, t)
            }
    }

    fun attachFabBehavior(fab: FloatingActionButton, offsetFactor: Int) = fab.run {
        // Outside a CoordinatorLayout the call does nothing.
        if (parent is CoordinatorLayout) {
            val params = layoutParams as CoordinatorLayout.LayoutParams

            val height = dimensionPixelSize(R.dimen.bottom_navigation_height)
            // Adds the height only while the margin is below it, e.g. margin 16 with height 56
            // becomes 72, and a repeat call leaves 72.
            if (params.bottomMargin < height)
                params.bottomMargin += height
            val behavior = params.behavior
            // Reuses an existing behavior so only its offsetFactor changes.
            if(behavior is AHBottomNavigationFabBehavior)
                behavior.offsetFactor = offsetFactor
            else
                params.behavior = AHBottomNavigationFabBehavior(offsetFactor)
        }
    }
}
