package common

import android.app.Activity
import android.os.Build
import com.dorderio.core.base.Config

/** True from Android 6 (Marshmallow, "M") on */
val isMetaOrHigher: Boolean
    get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M

/**
 * Prepares [activity] for a screen about to be shown in it: the app's context changes (such as the
 * language chosen in the app, [Config.contextModifier]) are applied to it, in case the activity was
 * created before they were made.
 */
fun prepareActivity(activity: Activity) {
    Config.contextModifier?.applyContext(activity)
}
