/*
 * Sets the subscription online only when the config API connection check passes.
 */
package com.dorderio.app.utilities

import com.dorderio.app.Dorderio

internal suspend fun SubscriptionIab.checkConnectionOnCreate() {
    if (Dorderio.di.configApi.checkConnection())
        setOnline(true)
}
