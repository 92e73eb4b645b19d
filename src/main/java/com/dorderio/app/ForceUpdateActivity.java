/*
 * Shows a screen asking the user to update the app. It fills the description with the brand's app
 * name, makes the update button open the store page, and on back press ends the process instead of
 * leaving the screen. Views are looked up once and kept in viewCache.
 */
package com.dorderio.app;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorderio.app.utilities.UsageKt;
import com.dorderio.app.utilities.UtilsKt;
import com.dorderio.core.activity.ToolbarActivity;
import com.dorderio.core.view.Button;
import com.dorderio.flyers.R;

import java.util.HashMap;

import brand.Branding;

import resources.ResourcesKt;


public final class ForceUpdateActivity extends ToolbarActivity {
    /**
     * Created on first use by findCachedViewById and keyed by view id.
     */
    public HashMap<Integer, View> viewCache;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final TextView tvDescription = (com.dorderio.core.view.TextView) findCachedViewById(R.id.tvDescription);
        tvDescription.setText(ResourcesKt.getString(R.string.update_text_s, Branding.current.getAppName()));

        ((Button) findCachedViewById(R.id.bUpdate)).setOnClickListener(v -> UtilsKt.openStorePage(this, null, 1));

        // In these two app variants the logo image is hidden and the app name text is shown in its
        // place.
        if (UsageKt.isPdfFlavor() || UsageKt.isFlyrVideoApp()) {
            final ImageView ivAppLogo = (ImageView) findCachedViewById(R.id.ivAppLogo);
            ivAppLogo.setVisibility(View.GONE);

            final TextView tvAppName = (com.dorderio.core.view.TextView) findCachedViewById(R.id.tvAppName);
            tvAppName.setVisibility(View.VISIBLE);
        }
    }

    @SuppressLint("MissingSuperCall")
    @Override
    public void handleBackPress() {
        // Ends the whole process, so the user cannot go back past this screen; the throw below
        // runs only if exit returns.
        System.exit(0);
        throw new RuntimeException("System.exit returned normally, while it was supposed to halt JVM.");
    }

    @Override
    public int getLayoutResId() {
        return R.layout.activity_force_update;
    }

    public View findCachedViewById(final int id) {
        if (viewCache == null) {
            viewCache = new HashMap<>();
        }
        View view = viewCache.get(id);
        // A missing view is stored as null, and a null lookup is not served from the cache, so
        // findViewById runs again on the next call.
        if (view == null) {
            view = findViewById(id);
            viewCache.put(id, view);
        }
        return view;
    }
}
