package com.dorderio.app.utilities

import common.getStringSet

/**
 * The Google Play order ids of the signed-in user's subscriptions, as the purchase flow stores them
 * in the user's preferences (one-off orders are kept apart, under `prefsKeyOneOffOrderIds`).
 */
val googleOrderIds: Set<String>
    get() = userPrefs.getStringSet("prefsKeyOrderIds")
