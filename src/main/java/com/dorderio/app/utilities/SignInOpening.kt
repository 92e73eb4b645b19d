package com.dorderio.app.utilities

import android.app.Activity
import com.dorderio.app.Dorderio
import com.dorderio.app.LandingActivity
import org.jetbrains.anko.intentFor

/**
 * Opens the sign-in from this activity, as the user asked for it; [callback] then runs on the
 * first screen that shows once the user is signed in (none when null).
 */
fun Activity.signIn(callback: ((Activity) -> Unit)?) {
    Dorderio.activityCallback = callback
    startActivity(intentFor<LandingActivity>())
}
