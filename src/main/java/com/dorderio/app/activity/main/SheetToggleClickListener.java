/*
 * Toggles a bottom sheet between collapsed and expanded on each click.
 */
package com.dorderio.app.activity.main;

import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

public final class SheetToggleClickListener implements View.OnClickListener {
    public final BottomSheetBehavior behavior;

    public SheetToggleClickListener(BottomSheetBehavior behavior) {
        this.behavior = behavior;
    }

    @Override
    public final void onClick(View view) {
        // Other states, such as dragging, settling or hidden, are ignored, so a click during a
        // transition does nothing.
        switch (behavior.getState()) {
            case BottomSheetBehavior.STATE_COLLAPSED:
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                break;
            case BottomSheetBehavior.STATE_EXPANDED:
                behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                break;
        }
    }
}
