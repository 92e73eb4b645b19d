package com.dorderio.app.utilities

/** True when the user can schedule posts to this network; see [App.isAvailable]. */
fun App.isAvailable(): Boolean = isAvailable
