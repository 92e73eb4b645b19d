/*
 * Runs server validation of a Stripe SetupIntent again, with the same arguments.
 */
package com.dorderio.app.utilities

import com.stripe.android.model.SetupIntent

internal suspend fun SubscriptionIab.retryValidateOnServer(setupIntent: SetupIntent, product: String?) = validateOnServer(setupIntent, product)
