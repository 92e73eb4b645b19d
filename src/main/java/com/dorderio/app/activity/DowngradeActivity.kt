package com.dorderio.app.activity

import android.app.Activity
import android.os.Bundle
import com.dorderio.app.utilities.openSubscriptionsInStore
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.util.alert
import com.dorderio.core.util.showWithContentDescriptions
import com.dorderio.flyers.R
import config.AppInfo
import f0.openUrl

/**
 * Takes the user to where their plan is cancelled, so that they go back to the free plan: a plan
 * bought in the app ("argFromInApp") is cancelled in the store's subscription management, any
 * other on the account page of the web site. The plan itself ends only when the store or the
 * server says so. The screen closes with [Activity.RESULT_OK] when the user went there, else with
 * [Activity.RESULT_CANCELED].
 */
class DowngradeActivity : ToolbarActivity() {

    override val layoutResId: Int
        get() = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (savedInstanceState != null)
            return

        val fromInApp = intent.getBooleanExtra("argFromInApp", false)
        setResult(Activity.RESULT_CANCELED)

        val dialog = alert(
            R.string.downgrade_to_the_free_forever_plan_before_deactivating_or_deleting_your_account,
            R.string.downgrade
        ) {
            positiveButton(R.string.downgrade) {
                if (fromInApp) {
                    openSubscriptionsInStore()
                    setResult(Activity.RESULT_OK)
                } else if (openUrl(AppInfo.manageAccountUrl)) {
                    setResult(Activity.RESULT_OK)
                }
            }
            negativeButton(android.R.string.cancel) { }
        }.showWithContentDescriptions()

        if (dialog == null)
            finish()
        else
            dialog.setOnDismissListener { finish() }
    }
}
