package com.dorderio.app

import logging.logException

/**
 * Goes on with the push registration once Firebase has handed over a [token]; a fetch that failed
 * ([exception], or no token) is logged, and the registration waits for the next request.
 */
fun SubscriptionObserver.onFirebaseTokenReceived(exception: Exception?, token: String?) {
    if (token.isNullOrEmpty()) {
        logException(Exception("No Firebase token for the push registration", exception))
        return
    }
    silentSignInAfterPushSubscription(firebaseToken = token)
}
