package com.dorderio.app.utilities

/**
 * Unlocked only outside the Dorderio app and with PDF feature access.
 */
val DefaultIsUnlocked = { !isDorderioApp && hasPdfFeatureAccess }
