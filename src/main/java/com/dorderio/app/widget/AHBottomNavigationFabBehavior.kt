package com.dorderio.app.widget

import android.view.View
import android.view.ViewGroup
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar

/**
 * A [Behavior] for the [FloatingActionButton] to be translated up and down with changes in the
 * bottom navigation or showing snackbars.
 *
 * @param offsetFactor Factor applied to the dependency's translation when offsetting the FAB.
 */
class AHBottomNavigationFabBehavior(var offsetFactor: Int) : CoordinatorLayout.Behavior<FloatingActionButton>() {
    var lastSnackbarTime = 0L
    override fun layoutDependsOn(parent: CoordinatorLayout, child: FloatingActionButton, dependency: View): Boolean {
        // The FAB follows both snackbars and the bottom navigation.
        return dependency is Snackbar.SnackbarLayout
                || dependency is com.aurelhubert.ahbottomnavigation.AHBottomNavigation || super.layoutDependsOn(parent, child, dependency)
    }

    override fun onDependentViewChanged(parent: CoordinatorLayout, child: FloatingActionButton, dependency: View): Boolean {
        if (dependency is Snackbar.SnackbarLayout) {
            // Recorded so navigation updates arriving right afterwards don't override the
            // snackbar-driven position.
            lastSnackbarTime = System.currentTimeMillis()
            val initialMargin = (child.layoutParams as ViewGroup.MarginLayoutParams).bottomMargin
            // E.g. y 1000, margin 16, translationY 50, factor 2, height 100 gives 1000 - 16 -
            // 50*2/100 = 983.
            child.y = dependency.y - initialMargin - dependency.translationY * offsetFactor / dependency.height
        } else if (dependency is com.aurelhubert.ahbottomnavigation.AHBottomNavigation) {
            if (System.currentTimeMillis() - lastSnackbarTime >= 30) {  // Skip navigation changes within 30 ms of a snackbar change
                val initialMargin = (child.layoutParams as ViewGroup.MarginLayoutParams).bottomMargin
                child.y = dependency.y - initialMargin - dependency.translationY * offsetFactor / dependency.height
            }
        }

        return super.onDependentViewChanged(parent, child, dependency)
    }
}
