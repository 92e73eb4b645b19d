package com.dorderio.app.utilities

import config.ConfigLoader

/**
 * True when the secondary API ([ConfigLoader.secondaryBaseUrl]) is another address than the
 * server's base: the connectivity check then pings it too, so that its timeouts show up in the
 * support tickets.
 */
val pingsSecondaryApi: Boolean
    get() = ConfigLoader.secondaryBaseUrl().trimEnd('/') != ConfigLoader.baseUrl().trimEnd('/')
