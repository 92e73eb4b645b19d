package com.dorderio.app.utilities

import android.app.Activity
import androidx.annotation.StringRes
import com.dorderio.core.activity.ToolbarActivity

/**
 * Has the user of [activity] sign in or register first ([messageRes] says why); [callback] runs on
 * the first screen shown once they are signed in ([requireSignIn]).
 */
fun redirectToRegister(activity: ToolbarActivity, @StringRes messageRes: Int, callback: (Activity) -> Unit) =
    activity.requireSignIn(messageRes, callback)
