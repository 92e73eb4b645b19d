/*
 * Before the normal measure pass, measures every child at the pager's width with unbounded height.
 * When any child reports a positive height, the pager is forced to exactly the tallest such
 * height.
 */
package com.dorderio.core.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import logging.Logger2;

/**
 * A [ViewPager] which takes the height of the tallest of its child views.
 */
public final class WrapBiggestContentViewPager extends ViewPager {

    public WrapBiggestContentViewPager(Context context) {
        super(context);
    }

    public WrapBiggestContentViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getChildCount();

        if (count > 0) {
            int maxHeight = 0;

            for (int index = 0; index < count; ++index) {
                View testView = getChildAt(index);

                try {
                    // An unspecified height lets each child report its natural height rather than
                    // the pager's bound.
                    testView.measure(widthMeasureSpec,MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                    int testHeight = testView.getMeasuredHeight();

                    if (testHeight > 0 && testHeight > maxHeight) {
                        maxHeight = testHeight;
                        // For example, heights 120, 0 and 300 end with an exact 300 spec. If no
                        // child is taller than zero, the incoming spec is passed on unchanged.
                        heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.EXACTLY);
                    }
                } catch (Throwable e) {
                    // A child that fails to measure is logged and skipped; the remaining children
                    // still decide the height.
                    Logger2.log(6, e);
                }
            }
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
