package com.dorderio.app.utilities

import android.app.Activity
import androidx.fragment.app.Fragment
import com.dorderio.app.Dorderio
import com.dorderio.app.LandingActivity
import org.jetbrains.anko.intentFor

/**
 * Opens the sign-in when the user is signed out (for example after the session ended); [callback]
 * then runs on the first screen that shows once the user is signed in again. Returns whether the
 * sign-in was opened.
 */
fun Fragment.signInAgainIfNeeded(callback: ((Activity) -> Unit)?): Boolean {
    val activity = activity
    if (isLoggedIn || activity == null)
        return false

    Dorderio.activityCallback = callback
    activity.startActivity(activity.intentFor<LandingActivity>())
    return true
}
