/*
 * List preference that hands its bound row view to TypefaceStyles.Companion.applyTo with true,
 * unlike the other preference wrappers in this package, which pass false. The four constructors
 * mirror the base ones, and a null holder skips the styling.
 */
package com.dorderio.core.preference;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.PreferenceViewHolder;

import fonts.TypefaceStyles;

public class ListPreference extends androidx.preference.ListPreference {
    public ListPreference(Context context) {
        super(context);
    }

    public ListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ListPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ListPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        // The base class fills the row first, so the styling applies to the finished view.
        super.onBindViewHolder(holder);

        if (holder != null)
            TypefaceStyles.Companion.applyTo(holder.itemView, true);
    }
}
