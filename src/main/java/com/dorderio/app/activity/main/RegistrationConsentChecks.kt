package com.dorderio.app.activity.main

import com.dorderio.app.SignInActivity
import com.dorderio.app.utilities.isLoggedIn

/**
 * Whether registering on this screen still needs the user's consent: the screen is still open
 * and nobody has signed in yet (registering gives it).
 */
fun SignInActivity.isConsentNeeded(): Boolean = !isFinishing && !isDestroyed && !isLoggedIn
