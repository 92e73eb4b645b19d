/*
 * Multi-select list preference that, after the base class binds its row, passes the row view to
 * TypefaceStyles.Companion.applyTo with false. A null holder leaves the row unstyled.
 */
package com.dorderio.core.preference;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.PreferenceViewHolder;

import fonts.TypefaceStyles;

public class MultiSelectListPreference extends androidx.preference.MultiSelectListPreference {
    public MultiSelectListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MultiSelectListPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        // The base binding must finish before the styling call touches the row.
        super.onBindViewHolder(holder);

        if (holder != null)
            TypefaceStyles.Companion.applyTo(holder.itemView, false);
    }
}
