/*
 * Spinner that also notifies its OnItemSelectedListener when setSelection picks the position
 * already selected, since the base spinner reports only changes. Both setSelection overloads check
 * for reselection before delegating and, on a match, call the listener directly with the current
 * view, position and item id.
 */
package com.dorderio.app.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSpinner;

public final class ReselectableSpinner extends AppCompatSpinner {
    public ReselectableSpinner(Context context) {
        super(context);
    }

    public ReselectableSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ReselectableSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    // Notifies the listener even when the already selected item is selected again
    @Override
    public void setSelection(int position) {
        // Compared before super.setSelection, because afterwards the position would always match.
        boolean reselect = position == getSelectedItemPosition();

        super.setSelection(position);

        if (reselect) {
            OnItemSelectedListener listener = getOnItemSelectedListener();

            if (listener != null)
                listener.onItemSelected(this, getSelectedView(), position, getSelectedItemId());
        }
    }

    @Override
    public void setSelection(int position, boolean animate) {
        boolean reselect = position == getSelectedItemPosition();

        super.setSelection(position, animate);

        if (reselect) {
            OnItemSelectedListener listener = getOnItemSelectedListener();

            if (listener != null)
                listener.onItemSelected(this, getSelectedView(), position, getSelectedItemId());
        }
    }
}
