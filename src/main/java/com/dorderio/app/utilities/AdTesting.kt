package com.dorderio.app.utilities

import common.defaultPrefs

/**
 * True when a tester asked to see the app's own ads whatever the user's plan (the default
 * preference `prefsKeyForceAds`); it only ever shows more ads, never unlocks anything.
 */
fun forceAds(): Boolean = defaultPrefs().getBoolean("prefsKeyForceAds", false)
