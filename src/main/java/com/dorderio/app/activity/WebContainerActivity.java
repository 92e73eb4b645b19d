/*
 * Hosts the WEB screen under a transparent, untitled toolbar. On a fresh start it creates the
 * fragment with getMessageText as its arguments.
 */
package com.dorderio.app.activity;

import android.os.Bundle;
import android.view.ViewGroup;

import resources.ResourcesKt;

import com.dorderio.app.Screen;
import com.dorderio.core.activity.ContainerActivity;
import com.dorderio.core.fragment.ScreenFragment;

import f0.FragmentUtils;

public class WebContainerActivity extends ContainerActivity {
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setTitle((CharSequence) null);
        ViewGroup view = this.getAppBarLayout();
        // Falls back to the toolbar when there is no app bar layout. If neither exists,
        // transparency is skipped.
        if (view == null) {
            view = this.getToolbar();
        }
        if (view != null) {
            ResourcesKt.applyTransparency(view, true);
        }
        // Runs only without saved state, so recreation does not add another WEB fragment.
        if (bundle == null) {
            ScreenFragment fragment = Screen.WEB.create();
            FragmentUtils.putArgs(fragment, this.getMessageText());
            ContainerActivity.startFragment$default(this, fragment, null, false, 6, null);
        }
    }

    @Override
    public ContainerActivity.ToolbarMode getToolbarMode() {
        return ContainerActivity.ToolbarMode.TRANSPARENT_TOOLBAR;
    }
}
