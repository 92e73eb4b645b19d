/*
 * Gates a feature behind an update prompt. The activity shows only a dialog whose positive button
 * opens the store listing. Because outside taps cannot cancel the dialog, and its dismiss listener
 * finishes the activity, the activity closes when the dialog goes away.
 */
package com.dorderio.app

import android.os.Bundle
import com.dorderio.app.utilities.openStoreListing as openUpdateInStore
import com.dorderio.core.activity.ContainerActivity
import com.dorderio.core.util.alert as createAlertBuilderWithTitle
import com.dorderio.core.util.showDialogWithContentDescriptions
import com.dorderio.flyers.R

class PleaseUpdateActivity : ContainerActivity() {
    override val toolbarMode: ToolbarMode
        get() = ToolbarMode.NO_TOOLBAR

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        showDialogWithContentDescriptions(createAlertBuilderWithTitle(R.string.this_feature_requires_a_newer_version_of_the_app_please_update_before_continuing) {
            positiveButton(R.string.update_now) {
                openUpdateInStore()
            }

            negativeButton(R.string.update_later) { }
        })?.apply {
            setCanceledOnTouchOutside(false)
            setOnDismissListener { finish() }
        }
    }
}
