package com.dorderio.app.utilities

import com.dorderio.app.utilities.hasPdfOrPremiumAccess as hasPdfFeatureAccess

/**
 * Unlocked only outside the Dorderio app and with PDF feature access.
 */
val DefaultIsUnlocked = { !isDorderioApp && hasPdfFeatureAccess }
