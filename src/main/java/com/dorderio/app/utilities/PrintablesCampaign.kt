package com.dorderio.app.utilities

import com.dorderio.app.Dorderio

/**
 * True while the app runs the printables campaign (the remote configuration's
 * `campaigns.printables`): its template lists show the printable formats and hand the chosen
 * design to the Dorderio apps. False when the configuration says nothing.
 */
fun isPrintablesCampaign(): Boolean =
    Dorderio.appConfig?.optJSONObject("campaigns")?.optBoolean("printables", false) == true
