// Stand-in for Stripe Android's API client (com.stripe:stripe-android; not usable here). It holds
// the publishable key; no call ever reaches Stripe, and nothing is charged.
package com.stripe.android

import android.content.Context

class Stripe(context: Context, val publishableKey: String) {
    init {
        require(publishableKey.isNotBlank()) { "Invalid Publishable Key: You must use a valid publishable key" }
    }
}
