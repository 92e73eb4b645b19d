// Stand-in for Stripe Android's SetupIntent model (com.stripe:stripe-android; not usable here): a
// saved-card setup as the server reports it.
package com.stripe.android.model

data class SetupIntent(val id: String?, val clientSecret: String?)
