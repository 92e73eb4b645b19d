@file:JvmName("BrowserKt")

package f0

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Parcelable
import androidx.annotation.StringRes
import logging.logWarning

/**
 * Opens [url] in the app that handles it (the browser for a web address, the YouTube app for a
 * vnd.youtube: link …), adding the intent [flags]. With [excludedPackages] (this app and its
 * sister apps, which also handle the app's links) those apps are left out and the user picks
 * among the rest; [titleRes], when given, titles that choice. Returns whether an app was opened;
 * when none can, that is logged.
 */
fun Context.openUrl(url: String, flags: Int = 0, @StringRes titleRes: Int = 0, vararg excludedPackages: String): Boolean {
    val view = Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(flags)

    if (this !is Activity)
        view.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    val intent = if (excludedPackages.isEmpty() && titleRes == 0) view else {
        // One intent per app that may open it: the chooser offers the first and lists the others
        @Suppress("DEPRECATION")
        val targets = packageManager.queryIntentActivities(view, 0)
            .map { it.activityInfo.packageName }
            .distinct()
            .filter { it !in excludedPackages }
            .map { Intent(view).setPackage(it) }
            .toMutableList()

        if (targets.isEmpty() && excludedPackages.isNotEmpty()) {
            logWarning("No app outside ${excludedPackages.joinToString()} opens $url")
            return false
        }

        Intent.createChooser(targets.removeFirstOrNull() ?: view, if (titleRes != 0) getString(titleRes) else null)
            .putExtra(Intent.EXTRA_INITIAL_INTENTS, targets.toTypedArray<Parcelable>())
            .apply { if (this@openUrl !is Activity) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
    }

    return try {
        startActivity(intent)
        true
    } catch (e: ActivityNotFoundException) {
        logWarning(Exception("No app opens $url", e))
        false
    }
}

/** Opens [url] in the app that handles it; see [Context.openUrl]. */
fun openUrl(context: Context, url: String): Boolean = context.openUrl(url)
