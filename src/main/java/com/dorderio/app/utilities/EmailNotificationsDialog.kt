/*
 * Fills a DialogBuilder with a go-to-profile button that starts EditProfileActivity, and a skip
 * button that does nothing.
 */
package com.dorderio.app.utilities

import android.app.Activity
import com.dorderio.flyers.R
import dialog.DialogBuilder

class EmailNotificationsDialog(val activity: Activity) : (DialogBuilder) -> Unit {
    override operator fun invoke(builder: DialogBuilder) {
        with(builder) {
            button(R.string.go_to_profile, EmailNotificationsGoToProfileClick(activity))
            negativeButton(R.string.skip, EmailNotificationsSkipClick)
        }
    }
}
