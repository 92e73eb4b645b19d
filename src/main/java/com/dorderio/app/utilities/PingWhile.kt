package com.dorderio.app.utilities

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

/**
 * Waits for the file at [url] to be served (a file just created may not be yet): asks for it up
 * to [attempts] times, a second apart, as long as [condition] holds for [owner] and the attempt
 * about to be made (counted from 1); then tells [action], on the main thread and while
 * [condition] still holds, whether it is there.
 */
fun <T : Any> ping(url: String, owner: T, condition: (T, Int) -> Boolean, attempts: Int = 10, action: (T, Boolean) -> Unit) {
    owner.doAsync {
        var available = false
        var attempt = 0
        while (attempt < attempts) {
            attempt++
            val current = weakRef.get() ?: return@doAsync
            if (!condition(current, attempt))
                return@doAsync
            available = isLinkAvailable(url)
            if (available)
                break
            Thread.sleep(1000L)
        }
        val tries = attempt
        uiThread {
            if (condition(it, tries))
                action(it, available)
        }
    }
}
