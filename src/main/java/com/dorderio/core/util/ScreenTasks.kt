package com.dorderio.core.util

import androidx.fragment.app.Fragment
import com.dorderio.core.base.runDelayed

/**
 * Runs [task] with [screen] asynchronously: posted to the main thread, so it runs after the caller
 * returns and may touch the screen's views and list, and only while the screen is still added to
 * its activity (a screen closed meanwhile is left alone).
 */
fun <T : Fragment> runForScreen(screen: T, task: (T) -> Unit) {
    runDelayed {
        if (screen.isAdded)
            task(screen)
    }
}
