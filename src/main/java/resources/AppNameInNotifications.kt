package resources

import android.os.Build

/**
 * Whether a notification's header already shows the app's name (from Android 7), so that its
 * title needn't repeat it; before that, a notification without a heading takes the app's name as
 * its title.
 */
fun notificationShowsAppName(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N

/** Whether a notification's header already shows the app's name; see [notificationShowsAppName]. */
val notificationShowsAppName: Boolean
    @JvmName("notificationShowsAppNameValue") get() = notificationShowsAppName()
