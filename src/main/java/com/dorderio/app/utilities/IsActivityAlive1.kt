/*
 * True while the activity is neither finishing nor destroyed; the string argument is unused.
 */
package com.dorderio.app.utilities

import android.app.Activity

object IsActivityAlive1 : (Activity, String) -> Boolean {
    override fun invoke(activity: Activity, @Suppress("UNUSED_PARAMETER") it: String) = !activity.isFinishing && !activity.isDestroyed
}
