/*
 * Sizes the pager to the height of the currently selected page alone. Both constructors register a
 * page-change listener that records the selected position and requests layout, which re-runs
 * onMeasure for the new page. Once the height spec is resolved, an optional callback is told that
 * a positive height was reached, and then the base class measures with that spec.
 */
package com.dorderio.core.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import logging.Logger2;

import kotlin.Unit;

import kotlin.jvm.functions.Function0;

public final class WrapContentViewPager extends ViewPager {

    /**
     * Index of the page measured in onMeasure; it starts at the first page and is updated on each
     * selection.
     */
    public int selectedPosition = 0;

    public Function0<Unit> onMeasuredListener = null;

    public final Function0<Unit> getOnMeasuredListener() { return onMeasuredListener; }

    public final void setOnMeasuredListener(Function0<Unit> onMeasuredListener) { this.onMeasuredListener = onMeasuredListener; }

    public WrapContentViewPager(Context context) {
        super(context);

        this.addOnPageChangeListener(new PageChangeListener());
    }

    public WrapContentViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.addOnPageChangeListener(new PageChangeListener());
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        PagerAdapter adapter = getAdapter();

        if (adapter != null && adapter.getCount() > 0) {
            try {
                // Measure the currently selected page and take its height
                Object pageView = adapter.instantiateItem(this, selectedPosition);
                View _view = (pageView instanceof View) ? (View) pageView : null;

                if (_view == null && pageView instanceof Fragment)
                    _view = ((Fragment) pageView).getView();

                if (_view != null) {
                    View view = _view;
                    view.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                    int maxHeight = view.getMeasuredHeight();

                    if (maxHeight > 0)
                        heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.EXACTLY);
                }
            } catch (Throwable e) {
                Logger2.log(6, e);
            }
        }

        // Reads the spec's size whether or not a page was measured, so the callback also fires
        // when the parent alone supplies a positive height.
        int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);

        if (measuredHeight > 0) {
            // Copied to a local so the null check and the call use the same reference.
            final Function0<Unit> onMeasuredListener = this.onMeasuredListener;

            if (onMeasuredListener != null)
                onMeasuredListener.invoke();
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public final class PageChangeListener implements OnPageChangeListener {

        @Override
        public void onPageSelected(int position) {
            selectedPosition = position;
            requestLayout();
        }

        @Override
        public void onPageScrollStateChanged(int state) { }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }
    }
}
