/*
 * Behaves as the AppCompat toolbar in every respect except collapseActionView, which keeps a
 * failure inside the base implementation from reaching the caller and then tries to bring the menu
 * back to a consistent state.
 */
package com.dorderio.core.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;

import logging.Logger2;

import resources.ResourcesKt;

public class Toolbar extends androidx.appcompat.widget.Toolbar {

    public Toolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Toolbar(Context context) {
        super(context);
    }

    public Toolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    // If collapsing throws, log it and rebuild the options menu instead of crashing
    @Override
    public void collapseActionView() {
        try {
            super.collapseActionView();
        } catch (Throwable e) {
            // Wrapping keeps the original throwable as the cause, so the logged report still
            // carries its stack trace.
            Logger2.logException(new Exception("Prevented crash inside collapseActionView", e));
            Context context = getContext();
            if (context != null) {
                Activity activity = ResourcesKt.findActivity(context);
                // When no Activity can be found, the failure is only logged.
                if (activity != null)
                    activity.invalidateOptionsMenu();
            }
        }
    }
}
