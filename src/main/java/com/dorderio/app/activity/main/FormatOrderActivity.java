/*
 * Shows the "my formats" screen. It finishes at once when the cached formats or custom fonts are
 * empty, and on a fresh start it opens the FORMAT_ORDER screen in the container. Outside Dorderio
 * and custom-company builds it uses a layout with a bottom sheet, which onRestoreState sets to
 * collapsed and to toggle on a tap of its peek row. The sheet's input views are exposed to
 * FormatFieldsHost default methods, which restore and save the field values. Views are found
 * through a lazily built id-to-view cache.
 */
package com.dorderio.app.activity.main;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import resources.ResourcesKt;

import com.dorderio.app.Screen;
import com.dorderio.app.model.Cache;
import com.dorderio.app.utilities.UsageKt;
import com.dorderio.app.widget.MaterialButtonToggleGroupWithoutCorners;
import com.dorderio.core.activity.ContainerActivity;
import com.dorderio.core.view.Button;
import com.dorderio.core.view.TextInputEditText;
import com.dorderio.flyers.R;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.button.MaterialButtonToggleGroup;

import java.util.HashMap;


/**
 * Hosts the format screen and, outside Dorderio and custom-company builds, a collapsible bottom
 * sheet for the format fields.
 */
public final class FormatOrderActivity extends ContainerActivity implements FormatFieldsHost {
    /**
     * Maps a view id to the View found for it, created on the first lookup.
     */
    public HashMap _$_findViewCache;

    @Override
    public int getLayoutResId() {
        // Dorderio and custom-company builds keep the container's default layout. All others use
        // the bottom-sheet layout.
        return UsageKt.isDorderioApp() || UsageKt.isCustomCompany() ? super.getLayoutResId() : R.layout.activity_format_order;
    }

    @Override
    public EditText getEtHeight() {
        // Each getter casts the cached lookup to the concrete widget type the layout is expected
        // to hold at that id.
        return (TextInputEditText) _$_findCachedViewById(R.id.etHeight);
    }

    @Override
    public View getCreateButton() {
        return (Button) _$_findCachedViewById(R.id.bCreate);
    }

    @Override
    public EditText getRvName() {
        return (TextInputEditText) _$_findCachedViewById(R.id.etName);
    }

    @Override
    public EditText getEtStandardSize() {
        return (TextInputEditText) _$_findCachedViewById(R.id.etStandardSize);
    }

    @Override
    public EditText getEtWidth() {
        return (TextInputEditText) _$_findCachedViewById(R.id.etWidth);
    }

    @Override
    public MaterialButtonToggleGroup getRgUnit() {
        return (MaterialButtonToggleGroupWithoutCorners) _$_findCachedViewById(R.id.rgUnit);
    }

    @Override
    public void onRestoreState(Bundle savedInstanceState) {
        // Uses the same build check as getLayoutResId, so the sheet is set up only when its layout
        // is in use. Field restoring is skipped for those builds too.
        if (UsageKt.isDorderioApp() || UsageKt.isCustomCompany())
            return;

        BottomSheetBehavior bottomSheet = BottomSheetBehavior.from((LinearLayout) findViewById(R.id.bottomSheet));
        bottomSheet.setPeekHeight(ResourcesKt.getDimen(R.dimen.custom_size_box_peek));
        // The sheet starts collapsed at the peek height.
        bottomSheet.setState(BottomSheetBehavior.STATE_COLLAPSED);
        bottomSheet.addBottomSheetCallback(new SheetStateCallback());

        ((RelativeLayout) findViewById(R.id.bottomSheetPeek)).setOnClickListener(new SheetToggleClickListener(bottomSheet));

        // Field values are restored after the sheet is configured.
        FormatFieldsHost.DefaultImpls.restoreFields(this, savedInstanceState);
    }

    @Override
    public boolean isNameInputReady() {
        // The name field counts as ready only when it was found in the current layout.
        return getRvName() != null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.my_formats);

        // If either cache is empty, the activity ends before any screen starts. The return keeps
        // the next branch from running.
        if (Cache.INSTANCE.getFormats().isEmpty() || Cache.customFonts.isEmpty()) {
            finish();
            return;
        } else if (savedInstanceState == null) {
            // This is skipped when state is being restored, so the screen is started only on a
            // fresh launch.
            ContainerActivity.startScreen(this, Screen.FORMAT_ORDER, null, false, 6, null);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        FormatFieldsHost.DefaultImpls.saveFields(this, outState);
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public Fragment getFragment() {
        // The host is the activity itself, so FormatFieldsHost gets no fragment.
        return null;
    }

    public View _$_findCachedViewById(int i) {
        if (_$_findViewCache == null) {
            _$_findViewCache = new HashMap();
        }
        // get returns null for both a missing key and a stored null, so a view that was not found
        // earlier is looked up again.
        View view = (View) _$_findViewCache.get(i);
        if (view == null) {
            view = findViewById(i);
            _$_findViewCache.put(i, view);
        }
        return view;
    }

    public final class SheetStateCallback extends BottomSheetBehavior.BottomSheetCallback {
        @Override
        public void onStateChanged(View bottomSheet, int newState) {
            // Hides the keyboard once the sheet settles fully open or collapsed. Dragging and
            // settling states leave it as is.
            if (newState == BottomSheetBehavior.STATE_EXPANDED || newState == BottomSheetBehavior.STATE_COLLAPSED)
                ResourcesKt.hideKeyboard$default(FormatOrderActivity.this, null, 1);
        }

        /**
         * Slide progress is not tracked.
         */
        @Override
        public void onSlide(View bottomSheet, float slideOffset) {
        }
    }
}
