/*
 * Scrolling-view behavior that forwards requests to bring a rectangle on screen to the first
 * AppBarLayout child of the coordinator, so that bar's NestedScrollViewBehavior, and its
 * ScrollGuard, also rule over the scrolling content. The app bar is found by walking the
 * coordinator's children and is cached weakly between requests.
 */
package com.dorderio.app.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import context.ContextUtils;

import com.google.android.material.appbar.AppBarLayout;

import java.lang.ref.WeakReference;
import java.util.Iterator;

public final class WrappingScrollingViewBehavior extends AppBarLayout.ScrollingViewBehavior {
    public WrappingScrollingViewBehavior() {
        super();
    }

    public WrappingScrollingViewBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Held weakly, so the cache does not keep a removed app bar alive; a cleared reference
     * triggers a new search.
     */
    public WeakReference<AppBarLayout> cachedAppBar;

    @Override
    public boolean onRequestChildRectangleOnScreen(CoordinatorLayout parent, View child, Rect rectangle, boolean immediate) {
        WeakReference<AppBarLayout> cached = this.cachedAppBar;
        AppBarLayout appBar;

        if (cached == null || (appBar = cached.get()) == null) {
            // Look for the first app bar among the coordinator's children
            Iterator<View> iterator = new ContextUtils.ChildIterator(parent);
            View found = null;

            while (iterator.hasNext()) {
                View view = iterator.next();

                if (view instanceof AppBarLayout) {
                    found = view;
                    break;
                }
            }

            appBar = found instanceof AppBarLayout ? (AppBarLayout) found : null;

            // Nothing is cached when no app bar is found, so the search repeats on each request.
            if (appBar != null)
                cachedAppBar = new WeakReference<>(appBar);
        }

        ViewGroup.LayoutParams params = appBar != null ? appBar.getLayoutParams() : null;
        CoordinatorLayout.LayoutParams lp = params instanceof CoordinatorLayout.LayoutParams ? (CoordinatorLayout.LayoutParams) params : null;
        CoordinatorLayout.Behavior<?> behavior = lp != null ? lp.getBehavior() : null;
        NestedScrollViewBehavior b = behavior instanceof NestedScrollViewBehavior ? (NestedScrollViewBehavior) behavior : null;

        // The request is passed on with the app bar, not the scrolling child, as its target;
        // without an app bar or a NestedScrollViewBehavior on it, the base behavior handles the
        // request for the child.
        return b != null ?
                b.onRequestChildRectangleOnScreen(parent, appBar, rectangle, immediate) :
                super.onRequestChildRectangleOnScreen(parent, child, rectangle, immediate);
    }
}
