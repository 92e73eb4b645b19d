package helpers

import android.app.Activity
import android.app.ActivityManager
import android.content.Context

/**
 * Whether the images of a list may keep loading while it scrolls: not on a device with little
 * memory, where loads are paused until the list stops. Without an activity nothing is loading.
 */
fun canLoadWhileScrolling(activity: Activity?): Boolean {
    val manager = activity?.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return false
    return !manager.isLowRamDevice
}
