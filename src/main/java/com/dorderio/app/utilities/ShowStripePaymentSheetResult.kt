/*
 * Passes a payment sheet's SetupIntent result on to server validation.
 */
package com.dorderio.app.utilities

import com.stripe.android.model.SetupIntent

internal suspend fun SubscriptionIab.showStripePaymentSheetResult(intent: SetupIntent, product: String?) =
    validateOnServer(intent, product)
