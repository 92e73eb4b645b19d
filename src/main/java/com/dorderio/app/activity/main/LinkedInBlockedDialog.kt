/*
 * Sets up a dialog whose Remove button drops every LinkedIn company page from the activity's
 * social accounts and from its listed items.
 */
package com.dorderio.app.activity.main

import analytics.Analytics
import com.dorderio.flyers.R
import dialog.DialogBuilder
import com.dorderio.app.fragments.removeItems

class LinkedInBlockedDialog(private val activity: SchedulePostActivity) : (DialogBuilder) -> Unit {
    override fun invoke(db: DialogBuilder) {
        db.positiveButton(R.string.remove) {
            activity.socialAccount.removeAll(LinkedInCompanyPagePredicate)
            activity.removeItems(LinkedInCompanyPagePredicate)
        }
        // This runs when the dialog is configured, not when Remove is pressed.
        Analytics.logEvent("LinkedIn company page blocked")
    }
}
