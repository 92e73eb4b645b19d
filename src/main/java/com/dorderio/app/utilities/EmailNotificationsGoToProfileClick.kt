/*
 * Go-to-profile handler: it ignores the dialog and starts EditProfileActivity from the held
 * activity through ActivityStarter.
 */
package com.dorderio.app.utilities

import android.app.Activity
import android.content.DialogInterface
import com.dorderio.app.activity.main.EditProfileActivity
import intents.ActivityStarter

class EmailNotificationsGoToProfileClick(private val activity: Activity) : (DialogInterface) -> Unit {
    override operator fun invoke(ignore: DialogInterface) {
        ActivityStarter.startActivity(activity, EditProfileActivity::class.java)
    }
}
