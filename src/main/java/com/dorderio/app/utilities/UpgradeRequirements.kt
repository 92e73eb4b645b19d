package com.dorderio.app.utilities

import android.content.Context

/**
 * Opens the upgrade screen for what [reason] names. With [requirePlus] only the Pro+ plan unlocks
 * it (team sharing, for one), so the screen opens straight on the purchase ([upgradeToDefault]'s
 * `direct`); see [upgradeToDefault].
 */
fun Context?.upgradeToDefault(reason: String, requirePlus: Boolean) =
    upgradeToDefault(reason, skipSurvey = false, direct = requirePlus)
