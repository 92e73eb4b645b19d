package com.dorderio.app.utilities

import analytics.Analytics
import android.app.Activity
import android.content.Context
import common.defaultPrefs
import common.put

// The end of the account setup (AccountSetupActivity): the setup is marked done, so that it isn't
// offered again, and the app takes in the answers the user gave.

/** The default-preferences key that marks the account setup done (or skipped) */
private const val SKIP_SETUP_KEY = "prefsKeySkipSetup"

/** The account setup of this screen's user is done: it is logged and not offered again */
fun Activity?.logSetupCompleted() {
    defaultPrefs().put(SKIP_SETUP_KEY, true)
    Analytics.logEvent("Setup completed")
}

/** Same as [logSetupCompleted] */
fun Activity?.completeAccountSetup() = logSetupCompleted()

/** Goes on after the account setup: the user's details, with the answers just saved, are read again */
fun Activity?.continueAfterAccountSetup() = refreshUserDetails()

/** [Context.refreshUserDetails] when there is a context; nothing without one */
fun Context?.refreshUserDetails() {
    this?.refreshUserDetails(onFailure = null, onSuccess = null)
}
