/*
 * Calls the activity's upgradeToDefault with a fixed text about converting bigger files.
 */
package com.dorderio.app.fragments

import android.app.Activity
import com.dorderio.app.utilities.upgradeToDefault

object ShowConvertBigger : (Activity) -> Unit {
    override fun invoke(activity: Activity) {
        activity.upgradeToDefault("Convert bigger files")
    }
}
