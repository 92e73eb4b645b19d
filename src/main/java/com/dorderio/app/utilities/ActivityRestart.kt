package com.dorderio.app.utilities

import android.app.Activity

/**
 * True when [activity] is going away to be made again or closed (recreated for a configuration
 * change, or finishing, as when the app restarts): what it would show now would not be seen.
 * Without an activity there is nothing to show on, which counts as restarting too.
 */
fun isRestarting(activity: Activity?): Boolean =
    activity == null || activity.isChangingConfigurations || activity.isFinishing
