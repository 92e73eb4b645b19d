package com.dorderio.app.utilities

import androidx.annotation.StringRes
import com.dorderio.flyers.R
import resources.appContext

/** The plans a user may hold, each with its name as shown to the user. */
enum class Subscription(@StringRes val titleRes: Int) {
    FREE(R.string.free_forever),
    PRO(R.string.pro),
    PREMIUM(R.string.premium);

    /** The plan's name, as shown to the user. */
    val title: String get() = appContext.getString(titleRes)
}

/** The best plan the server granted the signed-in user (see Plans.kt), [Subscription.FREE] without one. */
fun currentSubscription(): Subscription = when {
    isPro -> Subscription.PRO
    isPremium -> Subscription.PREMIUM
    else -> Subscription.FREE
}
