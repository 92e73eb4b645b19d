package com.dorderio.app.utilities

import android.app.Activity
import appstate.countScreenPauses
import com.google.android.play.core.review.ReviewManagerFactory

/**
 * Asks the store to show its in-app review over this screen, so the user can rate the app without
 * leaving it. When the review can't be shown, or finishes without having shown (see
 * [InAppReviewCompleteListener]), the app's store page opens instead ([openStoreListing]).
 */
fun Activity.openInAppReview() {
    application.countScreenPauses()

    val manager = ReviewManagerFactory.create(this)

    manager.requestReviewFlow().addOnCompleteListener(InAppReviewRequestListener(this, manager))
}
