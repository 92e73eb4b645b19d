/*
 * Decides whether to run a purchase action or cancel it, based on subscription state and
 * connectivity. Subscribers with cancellations, account holds or a retaining subscription not yet
 * recorded still run it. Other subscribers are unlocked instead, and offline users see a
 * no-connection notice.
 */
package com.dorderio.app.utilities

import logging.Logger2 as MainActivityLogger
import com.dorderio.app.utilities.isSubscribed as isPaidUser
import com.dorderio.app.utilities.isSubscribed

/** Runs [action] unless the user is already unlocked or there is no connection. */
internal suspend fun SubscriptionIab.checkUnlockedAndRun(purchaseChain: Boolean, action: () -> Unit) {
    // Stores the subscription result only on a purchase chain; otherwise the stored state is left
    // as it was.
    if (purchaseChain)
        setSubscriptionState(isPaidUser())

    // Without purchaseChain this is false, so only the offline and locked branches can be reached.
    val isSubscribed = purchaseChain && isSubscribed()

    // Order matters: the exception cases run the action before the plain already-unlocked case can
    // cancel it.
    when {
        isSubscribed && cancelledSubscriptions.isNotEmpty() -> {
            MainActivityLogger.log(logTag, " check subscription cancelled, executing action")
            action()
        }
        isSubscribed && accountHolds.isNotEmpty() -> {
            MainActivityLogger.log(logTag, " check account hold, executing action")
            action()
        }
        isSubscribed && isRetainingSubscriber() && retainingSubscriber == null -> {
            MainActivityLogger.log(logTag, " check retaining subscriber, executing action")
            action()
        }
        isSubscribed -> {
            MainActivityLogger.log(logTag, " check already unlocked, cancelling action")
            activity.setProgressVisible()
            setUnlocked(true)
        }
        isOffline(activity) -> {
            MainActivityLogger.log(logTag, " check no connection, cancelling action")
            showNoConnection()
        }
        else -> {
            MainActivityLogger.log(logTag, " check locked, executing action")
            action()
        }
    }
}
