// Stand-in for AHBottomNavigation's scroll behaviour (com.aurelhubert:ahbottomnavigation; the served
// releases need the pre-AndroidX support library): in a CoordinatorLayout, slides the bar out when
// the content scrolls down and back in when it scrolls up.
package com.aurelhubert.ahbottomnavigation;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;

/**
 * Slides the bar down by its own height over 300 ms when a vertical nested scroll moves the
 * content down (dy > 0), and back when it moves up. The hidden flag makes each direction act once,
 * and it refuses the scroll while translation is off.
 */
public class AHBottomNavigationBehavior<V extends View> extends CoordinatorLayout.Behavior<V> {
    private static final long ANIMATION_DURATION = 300;

    private boolean behaviorTranslationEnabled = true;
    private int navigationBarHeight;
    private boolean hidden = false;

    public AHBottomNavigationBehavior() {
    }

    public AHBottomNavigationBehavior(boolean behaviorTranslationEnabled, int navigationBarHeight) {
        this.behaviorTranslationEnabled = behaviorTranslationEnabled;
        this.navigationBarHeight = navigationBarHeight;
    }

    void setBehaviorTranslationEnabled(boolean enabled, int navigationBarHeight) {
        this.behaviorTranslationEnabled = enabled;
        this.navigationBarHeight = navigationBarHeight;
    }

    boolean isHidden() {
        return hidden;
    }

    @Override
    public boolean onStartNestedScroll(@NonNull CoordinatorLayout coordinatorLayout, @NonNull V child,
                                       @NonNull View directTargetChild, @NonNull View target, int axes, int type) {
        return behaviorTranslationEnabled && (axes & ViewCompat.SCROLL_AXIS_VERTICAL) != 0;
    }

    @Override
    public void onNestedPreScroll(@NonNull CoordinatorLayout coordinatorLayout, @NonNull V child, @NonNull View target,
                                  int dx, int dy, @NonNull int[] consumed, int type) {
        if (!behaviorTranslationEnabled)
            return;
        if (dy > 0 && !hidden)
            hideView(child, child.getHeight(), true);
        else if (dy < 0 && hidden)
            resetOffset(child, true);
    }

    /** Slides the bar down by {@code offset} pixels. */
    public void hideView(V view, int offset, boolean withAnimation) {
        hidden = true;
        translate(view, offset, withAnimation);
    }

    /** Slides the bar back to its place. */
    public void resetOffset(V view, boolean withAnimation) {
        hidden = false;
        translate(view, 0, withAnimation);
    }

    private void translate(V view, int offset, boolean withAnimation) {
        view.animate().cancel();
        if (withAnimation)
            view.animate().translationY(offset).setDuration(ANIMATION_DURATION).start();
        else
            view.setTranslationY(offset);
    }
}
