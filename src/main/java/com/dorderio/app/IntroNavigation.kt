package com.dorderio.app

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.app.Activity
import android.content.Intent
import android.view.View
import com.dorderio.core.util.isPermissionGranted

/** The intro's button that leads to the sign-in: its skip button */
val IntroActivity.signInButton: View?
    get() = skipButton

/** The intro's button that goes on to the next page: its next button */
val IntroActivity.okButton: View?
    get() = nextButton

/** True when the app may already read the user's files, so the intro needs not ask for it */
val IntroActivity.permissionsGranted: Boolean
    get() = isPermissionGranted(READ_EXTERNAL_STORAGE)

/** Starts the activity of [intent], then runs [then] (to close this one, for example) */
fun Activity.startActivityThen(intent: Intent, then: () -> Unit) {
    startActivity(intent)
    then()
}
