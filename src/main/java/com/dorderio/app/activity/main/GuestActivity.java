/*
 * Guest entry activity that uses the guest layout, reports its main screen as not ready, and
 * collapses the app bar when state is restored. On a fresh start it opens the CREATE screen.
 */
package com.dorderio.app.activity.main;

import android.os.Bundle;

import resources.ResourcesKt;

import com.dorderio.app.Screen;
import com.dorderio.core.activity.ContainerActivity;
import com.dorderio.core.activity.SearchContainerActivity;
import com.dorderio.flyers.R;
import com.google.android.material.appbar.AppBarLayout;

public final class GuestActivity extends SearchContainerActivity {
    @Override
    public int getLayoutResId() {
        return R.layout.activity_guest;
    }

    @Override
    public boolean isMainScreenReady() {
        return false;
    }

    @Override
    public void onRestoreState(Bundle savedInstanceState) {
        AppBarLayout appBarLayout = this.getAppBarLayout();

        // Collapses the app bar. The null check covers a layout without one.
        if (appBarLayout != null)
            ResourcesKt.setAppBarExpanded$default(appBarLayout, false, 1);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null)
            ContainerActivity.startScreen(this, Screen.CREATE, null, false, 6, null);
    }
}
