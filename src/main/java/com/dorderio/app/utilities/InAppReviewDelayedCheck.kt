/*
 * Settles a quick review flow: it counts as shown only if versionCode now exceeds the value
 * captured at launch; otherwise an error is logged and the store listing opens.
 */
package com.dorderio.app.utilities

import analytics.Analytics
import appstate.versionCode
import logging.Logger2

class InAppReviewDelayedCheck(
    val owner: InAppReviewCompleteListener
) : () -> Unit {
    override fun invoke() {
        if (versionCode > owner.versionCode)
            Analytics.logEvent("In-app review displayed")
        else {
            Logger2.logError(Exception("launchReviewFlow failed without exception"))

            owner.owner.activity.openStoreListing()
        }
    }
}
