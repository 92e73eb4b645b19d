package com.dorderio.app.utilities

import androidx.fragment.app.Fragment
import com.dorderio.app.model.Cache
import extensions.isAlive

/**
 * Runs [action] once the formats are loaded: at once when they are, else after loading them
 * ([loadFormats]) while this screen is still shown; a failed load is told as a processing error.
 */
fun Fragment.withFormats(action: () -> Unit) {
    if (Cache.hasFormats) {
        action()
        return
    }

    loadFormats(context) { success ->
        if (!isAlive)
            return@loadFormats
        if (success)
            action()
        else
            toastRequestProcessingError()
    }
}
