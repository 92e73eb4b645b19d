package w

import com.dorderio.app.utilities.SubscriptionIab

/** The products the app's plans are sold as at the store. */
object IabProducts {
    /** The subscriptions the app follows at the store (renewals, cancellations, holds). */
    fun trackedSkus(): Set<String> = setOf(SubscriptionIab.MONTHLY_PLAN, SubscriptionIab.YEARLY_PLAN)
}
