package com.dorderio.app.utilities

import com.dorderio.app.Dorderio

/**
 * True when this app offers print orders: its formats can be printed (it is not an app of digital
 * formats only, see [isDigitalApp]) and the remote configuration's `features.print` leaves
 * printing on (it does when it says nothing).
 */
val isPrintEnabled: Boolean
    get() = !isDigitalApp() &&
        Dorderio.appConfig?.optJSONObject("features")?.optBoolean("print", true) != false

/** True when this app offers print orders; see [isPrintEnabled]. */
@JvmName("isPrintEnabledFunction")
fun isPrintEnabled(): Boolean = isPrintEnabled

/** True when this app offers print orders; see [isPrintEnabled]. */
fun printingEnabled(): Boolean = isPrintEnabled
