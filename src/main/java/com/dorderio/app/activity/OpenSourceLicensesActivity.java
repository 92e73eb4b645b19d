/*
 * Container that shows the open-source licenses screen, with its title taken from the
 * ABOUT_LIBRARIES_TITLE extra.
 */
package com.dorderio.app.activity;

import android.content.Intent;
import android.os.Bundle;

import com.dorderio.app.Screen;
import com.dorderio.core.activity.ContainerActivity;
import com.dorderio.core.fragment.ScreenFragment;

public final class OpenSourceLicensesActivity extends ContainerActivity {
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setTitle(getIntent().getStringExtra("ABOUT_LIBRARIES_TITLE"));
        ScreenFragment create = Screen.OPEN_SOURCE_LICENSES.create();
        Intent intent = getIntent();
        // The screen fragment receives all of the launching intent's extras as its arguments.
        create.setArguments(intent.getExtras());
        ContainerActivity.startFragment$default(this, create, null, false, 6, null);
    }
}
