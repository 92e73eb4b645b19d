package com.dorderio.app.utilities

import com.dorderio.app.Dorderio

/**
 * True when the app offers Shutterstock's images (bought with credits): the remote configuration's
 * `features.shutterstock` leaves them on (it does when it says nothing) and the company the user
 * works in allows stock media.
 */
fun isShutterstockEnabled(): Boolean =
    Dorderio.appConfig?.optJSONObject("features")?.optBoolean("shutterstock", true) != false &&
        activeCompany.isStockAllowed
