package com.dorderio.app.utilities

import android.os.SystemClock
import cache.PingCache
import com.dorderio.core.util.doAsync
import org.jetbrains.anko.uiThread

/**
 * Tells whether the file at [url] can be loaded: at once through [success] when its last ping
 * found it (HTTP 200, [PingCache]); else it is pinged in the background and [success] or [failure]
 * runs on the main thread, while [caller] (the screen or row that asks) is still there.
 */
fun <T> pingOrCached(url: String, caller: T, success: (T) -> Unit, failure: (T) -> Unit) {
    if (PingCache.responseCodes[url] == 200) {
        success(caller)
        return
    }
    caller.doAsync {
        val available = isLinkAvailable(url)
        uiThread { if (available) success(it) else failure(it) }
    }
}

/**
 * Pings [url] in the background up to [attempts] times, a second apart, until the file is there;
 * when it never is, [onFailure] runs on the main thread while [caller] is still there (to clear
 * what pointed at it).
 */
fun <T> pingClear(url: String, caller: T, attempts: Int, onFailure: (T) -> Unit) {
    caller.doAsync {
        var available = false
        for (attempt in 1..attempts.coerceAtLeast(1)) {
            available = isLinkAvailable(url)
            if (available) break
            if (attempt < attempts) SystemClock.sleep(1000L)
        }
        if (!available) uiThread { onFailure(it) }
    }
}
