package com.dorderio.app.activity.main

/**
 * Error handler that ignores any Throwable it receives.
 */
internal object WebViewAppBridgeGetRestrictions1 : (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
    }
}
