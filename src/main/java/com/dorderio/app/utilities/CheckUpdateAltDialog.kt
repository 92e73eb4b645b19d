/*
 * Fills a DialogBuilder with an update-now button that opens the store listing through the
 * activity, and a later button that does nothing.
 */
package com.dorderio.app.utilities

import android.app.Activity
import com.dorderio.flyers.R
import dialog.DialogBuilder

class CheckUpdateAltDialog(val activity: Activity) : (DialogBuilder) -> Unit {
    override operator fun invoke(builder: DialogBuilder) {
        with(builder) {
            button(R.string.update_now, CheckUpdateAltNowClick(activity))
            negativeButton(R.string.update_later, CheckUpdateAltLaterClick)
        }
    }
}
