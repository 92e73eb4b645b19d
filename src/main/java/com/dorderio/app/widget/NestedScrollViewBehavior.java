/*
 * AppBarLayout behavior that can veto requests to bring a child rectangle on screen through an
 * optional ScrollGuard, and that stores up consumed pre-scroll steps to replay as one fling.
 * onNestedPreScroll adds to accumulatedFling, onStopNestedScroll hands the total to onNestedFling
 * on the remembered app bar, and onStartNestedScroll first sends a zero-velocity fling before the
 * base behavior starts the new scroll.
 */
package com.dorderio.app.widget;

import android.graphics.Rect;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;

import java.lang.ref.WeakReference;

public final class NestedScrollViewBehavior extends AppBarLayout.Behavior {
    public interface ScrollGuard {
        boolean isScrollBlocked();
    }

    /**
     * A null guard means requests are never blocked.
     */
    public final ScrollGuard scrollGuard;

    public NestedScrollViewBehavior() {
        scrollGuard = null;
    }

    public NestedScrollViewBehavior(ScrollGuard scrollGuard) {
        this.scrollGuard = scrollGuard;
    }

    @Override
    public boolean onRequestChildRectangleOnScreen(CoordinatorLayout coordinatorLayout, AppBarLayout child, Rect rectangle, boolean immediate) {
        ScrollGuard scrollGuard = this.scrollGuard;
        // When the guard blocks, the base behavior is not called at all and false is returned.
        return (scrollGuard == null || !scrollGuard.isScrollBlocked()) &&
                super.onRequestChildRectangleOnScreen(coordinatorLayout, child, rectangle, immediate);
    }

    /**
     * Carried between pre-scroll calls within a gesture; all three are cleared once the fling is
     * replayed.
     */
    public int accumulatedFling, lastDy;
    public WeakReference<AppBarLayout> flingTarget;

    @Override
    public void onNestedPreScroll(CoordinatorLayout coordinatorLayout, AppBarLayout child, View target,
                                  int dx, int dy, int[] consumed, int type) {
        super.onNestedPreScroll(coordinatorLayout, child, target, dx, dy, consumed, type);

        // Any step with negative dy discards what has been collected so far.
        if (dy < 0)
            accumulatedFling = 0;

        // Fully consumed upward scrolls with a noticeable jump are collected into a fling for when scrolling stops
        if (dy > 0 && consumed[1] == dy && 4 < Math.abs(lastDy - dy)) {
            flingTarget = new WeakReference<>(child);

            accumulatedFling += 20 * dy;
        }

        lastDy = dy;
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout parent, AppBarLayout child, View directTargetChild, View target, int nestedScrollAxes, int type) {
        onNestedFling(parent, child, target, 0f, 0f, false);

        return super.onStartNestedScroll(parent, child, directTargetChild, target, nestedScrollAxes, type);
    }

    @Override
    public void onStopNestedScroll(CoordinatorLayout parent, AppBarLayout child, View target, int type) {
        // The total is passed as the vertical velocity; state is cleared only when the weakly held
        // app bar still exists.
        if (accumulatedFling > 0 && flingTarget != null) {
            AppBarLayout flingTarget = this.flingTarget.get();

            if (flingTarget != null) {
                onNestedFling(parent, flingTarget, target, 0f, accumulatedFling, false);
                this.accumulatedFling = 0;
                this.lastDy = 0;
                this.flingTarget = null;
            }
        }

        super.onStopNestedScroll(parent, child, target, type);
    }
}
