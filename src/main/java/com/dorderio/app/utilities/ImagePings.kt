@file:JvmName("UsageKt")
@file:JvmMultifileClass

package com.dorderio.app.utilities

import android.os.SystemClock
import com.dorderio.app.model.Project
import logging.logDebug

/** The time between two pings of an image that is being made. */
private const val IMAGE_PING_INTERVAL_MS = 5000L

/** True when the file at this URL can be fetched now; see [isLinkAvailable]. Blocks the calling thread. */
fun String.ping(): Boolean = isLinkAvailable(this)

/**
 * Pings the image at [url], which the server is making, every 5 s until it can be fetched, from
 * ping [cycle] on and for at most [minutes] after [startMillis]. True once it answered, false when
 * the time ran out, null when the wait was called off: the URL is no longer marked in
 * [Project.pingingUrls] (see [Project.cancelPingAndNotify]). Blocks the calling thread.
 */
fun pingUntilReady(url: String, cycle: Int, minutes: Float, startMillis: Long): Boolean? {
    var ping = cycle
    while (true) {
        if (Project.pingingUrls[url] != true)
            return null
        if (url.ping())
            return true
        if (System.currentTimeMillis() - startMillis + IMAGE_PING_INTERVAL_MS > minutes * 60_000L)
            return false
        logDebug("Image not ready after ping $ping: $url")
        SystemClock.sleep(IMAGE_PING_INTERVAL_MS)
        ping++
    }
}
