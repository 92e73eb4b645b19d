package resources

import android.os.Build

/**
 * Whether a notification's heading goes into its sub text rather than its title: from Android 7
 * the sub text is shown in the notification's header, next to the app name, where a heading
 * belongs; before that the sub text is a line under the content, so the title holds the heading.
 */
fun useSubTextAsHeading(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
