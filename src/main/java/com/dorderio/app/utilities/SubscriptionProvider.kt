package com.dorderio.app.utilities

import com.dorderio.app.Dorderio

/**
 * True when the remote configuration turns the Qonversion subscription service on
 * (`features.qonversion`); off when it says nothing.
 */
fun isQonversionEnabled(): Boolean =
    Dorderio.appConfig?.optJSONObject("features")?.optBoolean("qonversion", false) ?: false
