package com.dorderio.app.utilities

import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Request

/** How long [launchPingForLinkThatIsGenerating] waits between two asks (ms). */
const val GENERATING_LINK_PING_INTERVAL = 1000L

/**
 * Waits for the file at [url], which the server is still making, to be there: asks for it (a HEAD
 * request) up to [attempts] times, [GENERATING_LINK_PING_INTERVAL] apart, while [isAlive] holds.
 * [callback] gets, on the main thread, whether the file came; nothing is called once [fragment]
 * or [isAlive] are gone.
 */
fun launchPingForLinkThatIsGenerating(
    url: String,
    fragment: Fragment,
    attempts: Int,
    isAlive: () -> Boolean,
    callback: (success: Boolean) -> Unit
) {
    fragment.lifecycleScope.launch {
        var found = false
        var attempt = 0
        while (!found && attempt < attempts && isAlive()) {
            if (attempt > 0)
                delay(GENERATING_LINK_PING_INTERVAL)
            attempt++
            found = withContext(Dispatchers.IO) {
                try {
                    okHttpClient.newCall(Request.Builder().url(url).head().build()).execute().use { it.isSuccessful }
                } catch (e: Exception) {
                    false
                }
            }
        }
        if (isAlive())
            callback(found)
    }
}
