/*
 * Fills a DialogBuilder with a single update-now button that opens the store listing through the
 * activity.
 */
package com.dorderio.app.utilities

import android.app.Activity
import com.dorderio.flyers.R
import dialog.DialogBuilder

class FeedbackDialog(private val activity: Activity) : (DialogBuilder) -> Unit {
    override operator fun invoke(builder: DialogBuilder) {
        with(builder) {
            button(R.string.update_now, FeedbackUpdateNowClick(activity))
        }
    }
}
