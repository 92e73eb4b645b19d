/*
 * Toolbar-less container whose only job is to show the credit reward dialog and close itself once
 * any dialog reports that it was dismissed.
 */
package com.dorderio.app.activity;

import android.content.DialogInterface;
import android.os.Bundle;

import com.dorderio.app.DialogScreen;
import com.dorderio.core.activity.ContainerActivity;
import com.dorderio.core.activity.ToolbarActivity;
import com.dorderio.core.fragment.DialogScreenFragment;

public final class CreditRewardActivity extends ContainerActivity implements DialogScreenFragment.DismissCallback {
    @Override
    public ContainerActivity.ToolbarMode getToolbarMode() {
        return ContainerActivity.ToolbarMode.NO_TOOLBAR;
    }

    @Override
    public void onDialogDismissed(String str, DialogInterface dialogInterface) {
        finish();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Shown only on a fresh start; when a saved state bundle exists, the dialog is not added
        // again.
        if (bundle == null) {
            ToolbarActivity.showDialogFactory$default(this, DialogScreen.CREDIT_REWARD, false, 2, null);
        }
    }
}
