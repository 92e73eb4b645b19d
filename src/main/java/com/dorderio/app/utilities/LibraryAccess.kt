package com.dorderio.app.utilities

import androidx.fragment.app.Fragment

// Who may open and change the brand-kit library and its tools. Nothing is unlocked here: the
// checks read the plans and the company as Plans.kt and Companies.kt keep them.

/** True when the user may use the brand-kit library now; see [isLibraryUnlocked]. */
fun hasAccess(): Boolean = isLibraryUnlocked

/**
 * True when guests may look through the brand-kit library, and are asked to sign in once they use
 * it: the app lets guests in at all ([isGuestAllowed]).
 */
fun hasGuestLibraryAccess(): Boolean = isGuestAllowed

/**
 * Asks for what the library needs: a signed-out user is taken to sign in ([requestSignIn]), a
 * signed-in one to the upgrade screen.
 */
fun Fragment.requestAccess() {
    if (!isLoggedIn)
        requestSignIn()
    else
        activity.upgradeToDefault("Unlock brand kit from ${javaClass.simpleName}")
}
