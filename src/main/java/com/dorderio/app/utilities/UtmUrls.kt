package com.dorderio.app.utilities

import config.ConfigLoader

/**
 * The page about the enterprise plan (brand kits for companies) on the app's web site, its visits
 * counted as coming from the app's [campaign] (already URL-encoded, such as "app%20landing%20screen").
 */
fun buildUtmUrl(campaign: String): String =
    ConfigLoader.webUrl + "enterprise/?utm_source=android&utm_medium=app&utm_campaign=" + campaign
