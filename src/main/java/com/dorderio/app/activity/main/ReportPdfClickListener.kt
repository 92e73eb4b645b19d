/*
 * On click, logs a Good PDF analytics event and shows an alert that asks the user to rate or share
 * the app. ReportPdfDialogBuilder adds the rate and share buttons, and both button handlers mark
 * the project as rated.
 */
package com.dorderio.app.activity.main

import analytics.Analytics
import android.view.View
import com.dorderio.core.util.alert as createAlertBuilderWithTitle
import com.dorderio.core.util.showWithContentDescriptions as showDialogWithContentDescriptionsDefaults
import com.dorderio.flyers.R

class ReportPdfClickListener(val activity: DesignEditorActivity) : View.OnClickListener {
    override fun onClick(v: View) {
        Analytics.logEvent("Good PDF")
        val ad = createAlertBuilderWithTitle(
            activity,
            R.string.rate_us_5_stars_and_share_this_app,
            R.string.report_great_processing_experience,
            ReportPdfDialogBuilder(this)
        )
        showDialogWithContentDescriptionsDefaults(ad)
    }
}
