// Stand-in for AHBottomNavigation's floating action button behaviour
// (com.aurelhubert:ahbottomnavigation; the served releases need the pre-AndroidX support library):
// keeps the button above the bottom navigation and above a showing snackbar.
package com.aurelhubert.ahbottomnavigation;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

public class AHBottomNavigationFABBehavior extends CoordinatorLayout.Behavior<FloatingActionButton> {
    private final int navigationBarHeight;

    /**
     * @param navigationBarHeight the part of the bar's height under the system navigation bar, which
     *                            the button does not need to clear
     */
    public AHBottomNavigationFABBehavior(int navigationBarHeight) {
        this.navigationBarHeight = navigationBarHeight;
    }

    @Override
    public boolean layoutDependsOn(@NonNull CoordinatorLayout parent, @NonNull FloatingActionButton child, @NonNull View dependency) {
        return dependency instanceof AHBottomNavigation || dependency instanceof Snackbar.SnackbarLayout;
    }

    @Override
    public boolean onDependentViewChanged(@NonNull CoordinatorLayout parent, @NonNull FloatingActionButton child, @NonNull View dependency) {
        float lift = 0f;
        for (View view : parent.getDependencies(child)) {
            float visibleHeight = view.getHeight() - view.getTranslationY();
            if (view instanceof AHBottomNavigation)
                visibleHeight -= navigationBarHeight;
            if (visibleHeight > lift)
                lift = visibleHeight;
        }
        child.setTranslationY(-lift);
        return true;
    }
}
