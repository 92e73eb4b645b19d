package com.dorderio.app.utilities

import common.prefBoolean

/**
 * The micro apps whose pro plan is unlocked for the signed-in user, as their stored flags
 * (`prefsKeyProUnlockedForApp_` and the micro app's name) say; none for a user without them.
 */
val microApps: List<MicroApp>
    get() {
        val prefs = userPrefs()
        return MicroApp.values().filter { prefBoolean(prefs, "prefsKeyProUnlockedForApp_" + it.name) }
    }

/** True when this micro app's pro plan is unlocked for the signed-in user: it is among [microApps]. */
val MicroApp.isActive: Boolean
    get() = this in microApps
