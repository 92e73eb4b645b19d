// Stand-in for Stripe Android's Token model (com.stripe:stripe-android; not usable here): the id of a
// card token.
package com.stripe.android.model

data class Token(val id: String)
