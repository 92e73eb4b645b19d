/*
 * Hosts the page-order screen with the app bar lifted. Its title comes from the project in the
 * "argProject" extra. On a fresh start it creates the PAGE_ORDER fragment and passes it all intent
 * extras as arguments. The fullscreen item from R.menu.fullscreen is handed to
 * pageOrder.button.fullscreen.
 */
package com.dorderio.app.activity.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

import resources.ResourcesKt;

import com.dorderio.app.Screen;
import com.dorderio.app.model.Project;
import com.dorderio.app.utilities.test.pageOrder;
import com.dorderio.core.activity.ContainerActivity;
import com.dorderio.core.fragment.ScreenFragment;
import com.dorderio.core.util.HelpersKt;
import com.dorderio.flyers.R;
import com.google.android.material.appbar.AppBarLayout;

import logging.Logger2;

public final class PageOrderActivity extends ContainerActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger2.debug("PageOrder onCreate");

        Intent intent = getIntent();
        Bundle args = intent.getExtras();

        Project project = args != null ? HelpersKt.getDeserialized(args, "argProject", new ProjectTypeToken()) : null;
        // The title is null when there are no extras or the project cannot be read.
        String projectName = project != null ? project.getTitle() : null;

        setTitle(projectName);

        AppBarLayout layout = this.getAppBarLayout();
        if (layout != null) ResourcesKt.setAppBarLifted(layout, true);

        if (savedInstanceState == null) {
            Screen screen = Screen.PAGE_ORDER;
            ScreenFragment pageOrder = screen.create();

            Intent intentNew = getIntent();
            // The fragment gets the intent's extras, so it can read the project and any other
            // launch data itself.
            pageOrder.setArguments(intentNew.getExtras());

            startFragment(pageOrder, null, false);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean superValue = super.onCreateOptionsMenu(menu);
        // Registers the fullscreen item, or null when there is no menu. This runs after the base
        // class handles the menu.
        pageOrder.button.fullscreen.INSTANCE.set(menu != null ? menu.findItem(R.id.fullscreen) : null);
        return superValue;
    }

    @Override
    public int getMenuResId() {
        return R.menu.fullscreen;
    }

    @Override
    public boolean isMainScreenReady() {
        return false;
    }
}
