// Stand-in for Stripe Android's PaymentConfiguration (com.stripe:stripe-android; the served releases
// make the card fields final or need unserved artifacts): keeps the publishable key the app sets.
package com.stripe.android

import android.content.Context

class PaymentConfiguration private constructor(val publishableKey: String) {
    companion object {
        @Volatile
        private var instance: PaymentConfiguration? = null

        /** Sets the publishable key that Stripe calls use from now on. */
        @JvmStatic
        fun init(context: Context, publishableKey: String) {
            require(publishableKey.isNotBlank()) { "Invalid Publishable Key: You must use a valid publishable key" }
            instance = PaymentConfiguration(publishableKey)
        }

        /** The configuration set by [init]; throws when there is none yet. */
        @JvmStatic
        fun getInstance(context: Context): PaymentConfiguration =
            instance ?: throw IllegalStateException("PaymentConfiguration was not initialized. Call PaymentConfiguration.init().")
    }
}
