package com.dorderio.app.utilities

import android.app.Activity
import android.content.res.Configuration
import android.view.View
import com.dorderio.flyers.R

/** The system UI flags that hide the status and navigation bars until the user swipes them in */
@Suppress("DEPRECATION")
private const val IMMERSIVE_FLAGS = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
    View.SYSTEM_UI_FLAG_FULLSCREEN or
    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
    View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION

/**
 * Hides the system bars where they take room the content needs (a phone in landscape) and shows
 * them elsewhere. [withDelay] waits for the window to settle first, as after a screen is shown or
 * the keyboard goes away.
 */
@Suppress("DEPRECATION")
fun Activity.makeOptimallyImmersive(withDelay: Boolean = true) {
    val decor = window?.decorView ?: return
    val apply = Runnable {
        if (isFinishing)
            return@Runnable
        val landscapePhone = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE &&
            !resources.getBoolean(R.bool.is_tablet)
        decor.systemUiVisibility = if (landscapePhone) decor.systemUiVisibility or IMMERSIVE_FLAGS
            else decor.systemUiVisibility and IMMERSIVE_FLAGS.inv()
    }
    if (withDelay)
        decor.postDelayed(apply, IMMERSIVE_DELAY_MS)
    else
        apply.run()
}

/** How long [makeOptimallyImmersive] waits for the window to settle */
private const val IMMERSIVE_DELAY_MS = 300L
