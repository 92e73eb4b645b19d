/*
 * Polls S3-style download URLs with HEAD requests until they answer 200, or checks an existing URL
 * once, off the main thread. For a link that is still being generated, runPingingCycleFor runs on
 * an Anko background context and calls isLinkAvailable every 2.5 seconds until it succeeds, times
 * out or is cancelled by keepPinging, then the result is delivered on the UI thread. The Context
 * variant chains up to four such cycles while PingCache.responseCodes still holds a code for the
 * URL. Every request goes through openPingConnection, which swaps the S3 host for a resolver read
 * from preferences.
 */
package com.dorderio.app.utilities

import android.content.Context
import android.os.SystemClock
import org.jetbrains.anko.AnkoAsyncContext as AsyncContext
import org.jetbrains.anko.uiThread
import cache.PingCache
import com.dorderio.app.network.isNetworkError
import com.dorderio.app.network.recordTimeout
import com.dorderio.app.network.statusCodeFor
import com.dorderio.core.util.doAsync as runAsync
import com.dorderio.flyers.R
import http.closeConnection
import logging.Logger2
import common.defaultPrefs as getPreferences
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit
import kotlin.math.max

/**
 * Blocks the calling background thread for the whole cycle and returns true once the URL answers
 * 200, false on timeout or a lost context, and null when keepPinging cancels.
 */
fun <T: Any?> AsyncContext<T>.pingForLinkThatIsGenerating(
    url: String,
    timeoutSeconds: Int = 45,
    keepPinging: ((T, String) -> Boolean)? = null
): Boolean? {
    Logger2.debug("pingForLinkThatIsGenerating ${url.hideUrl()} START")

    return runPingingCycleFor(
        url = url,
        iteration = 1,
        intervalSeconds = 2.5f,
        startTime = System.currentTimeMillis(),
        timeoutSeconds = timeoutSeconds,
        keepPinging = keepPinging
    ).also {
        // A null result means the cycle was cancelled, so nothing is logged for it.
        if (it != null)
            Logger2.debug("pingForLinkThatIsGenerating ${url.hideUrl()} " + if (it) "SUCCESS" else "FAILED")
    }
}

/**
 * Pings the link until it is available. If the ping fails while the server still responds, a busy server message is shown
 * and the ping is retried with the same timeout, then with double the timeout and a very busy server message, and finally
 * with double the timeout and an extremely busy server message. A 403 that persists is reported.
 */
fun <T: Context> pingForLinkThatIsGenerating(
    url: String,
    caller: T,
    timeoutSeconds: Int,
    keepPinging: (T, String) -> Boolean,
    onConnectionTrouble: (T, stringRes: Int) -> Unit,
    completion: (T, Boolean, available: Boolean) -> Unit
) {
    // PingCache.responseCodes is written by isLinkAvailable on each answered ping and cleared when
    // a ping throws, so a present entry means the last ping reached the server but did not get a
    // 200.
    pingForLinkThatIsGenerating(url, caller, timeoutSeconds, keepPinging) { success ->
        val responseCode = PingCache.responseCodes[url]

        if (success)
            completion(this, true, true)
        else if (responseCode != null) { // the server responded, but not with the file
            if (responseCode == 403)
                Logger2.report(Exception("S3 download ping still returned 403 after $timeoutSeconds seconds"))

            onConnectionTrouble(this, R.string.our_servers_are_busy_etc)

            pingForLinkThatIsGenerating(url, this, timeoutSeconds, keepPinging) { success ->
                if (success)
                    completion(this, true, true)
                else {
                    if (PingCache.responseCodes.containsKey(url)) {
                        onConnectionTrouble(this, R.string.our_servers_are_very_busy_etc)

                        pingForLinkThatIsGenerating(url, this, timeoutSeconds * 2, keepPinging) { success ->
                            if (success)
                                completion(this, true, true)
                            else {
                                if (PingCache.responseCodes.containsKey(url)) {
                                    onConnectionTrouble(this, R.string.our_servers_are_extremely_busy_etc)

                                    pingForLinkThatIsGenerating(url, this, timeoutSeconds * 2, keepPinging) { success ->
                                        val responseCode = PingCache.responseCodes[url]

                                        if (responseCode == 403) {
                                            Logger2.report(
                                                Exception(
                                                    "MAJOR SERVER PROBLEM: S3 download ping still returned 403 after ${timeoutSeconds / 10} minutes for $url"
                                                )
                                            )
                                        }

                                        // After the last cycle, available stays true whenever the
                                        // server answered at all, even if the file never became
                                        // reachable.
                                        completion(this, success, success || responseCode != null)
                                    }
                                } else
                                    completion(this, false, false)
                            }
                        }
                    } else
                        completion(this, false, false)
                }
            }
        } else
            completion(this, false, false)
    }
}

/**
 * If the ping is cancelled (null result), completion is never called; otherwise it runs on the UI
 * thread with the caller as receiver.
 */
fun <T> pingForLinkThatIsGenerating(
    url: String,
    caller: T,
    timeoutSeconds: Int = 45,
    keepPinging: ((T, String) -> Boolean)? = null,
    completion: T.(success: Boolean) -> Unit
) {
    caller.runAsync {
        pingForLinkThatIsGenerating(url, timeoutSeconds, keepPinging)?.let { success ->
            uiThread {
                completion(it, success)
            }
        }
    }
}

/**
 * completion returns true when it takes ownership of conn; returning false hands it back to be
 * closed here.
 */
fun <T> pingForExistingLink(
    url: String,
    caller: T,
    timeoutSeconds: Int = 45,
    action: String = "Ping",
    completion: (T, conn: HttpURLConnection?, Int?) -> Boolean
) {
    caller.runAsync {
        val (conn, responseCode) = pingForExistingLinkSynchronously(url, timeoutSeconds, action)

        // If the received result isn't consumed, the connection needs to be disconnected
        if (!uiThread {
                if (!completion(it, conn, responseCode)) {
                    it.runAsync {
                        conn?.closeConnection()
                    }
                }
            } && conn != null) {
            conn.closeConnection()
        }
    }
}

/**
 * Makes a single request with no retries; the connection is returned open, so the caller must
 * close it.
 */
fun pingForExistingLinkSynchronously(
    url: String,
    timeoutSeconds: Int,
    action: String
): Pair<HttpURLConnection?, Int?> {
    Logger2.debug("pingForExistingLink ${url.hideUrl()} START")

    var responseCode: Int? = null
    val conn = openPingConnection(
        url,
        TimeUnit.SECONDS.toMillis(timeoutSeconds.toLong())
    ) { code ->
        responseCode = code
    }

    // Reading responseCode sends the request. The code from onError is used only when opening
    // failed and conn is null; a failed request maps to a status code the same way.
    responseCode = try {
        conn?.responseCode ?: responseCode
    } catch (e: IOException) {
        statusCodeFor(e)
    }

    if (responseCode != 200) {
        Logger2.debug("$action failed for ${url.hideUrl()}: $responseCode")
    }

    return conn to responseCode
}

/**
 * Only an exact 200 counts as available; other 2xx codes, errors and a failed open all give false.
 */
fun isLinkAvailable(url: String): Boolean {
    var lastResponseCode: Int? = null
    // No timeout is passed, so the connection keeps its default connect timeout.
    val conn = openPingConnection(url, null, null)

    if (conn != null) {
        try {
            val responseCode = conn.responseCode

            PingCache.responseCodes[url] = responseCode

            // The range 400..500 includes 500 itself; S3 request IDs are logged only when the
            // header is present.
            if (responseCode in 400..500 || responseCode == 503) {
                val requestId = conn.headerFields["x-amz-request-id"]
                val requestId2 = conn.headerFields["x-amz-id-2"]

                if (requestId != null) {
                    Logger2.debug("S3 ping $responseCode, x-amz-request-id=$requestId, x-amz-id-2=$requestId2")
                }
            }

            conn.closeConnection()
            lastResponseCode = responseCode
        } catch (e: IOException) {
            // Only exceptions that map to a network-error status are recorded as timeouts for this
            // URL.
            if (statusCodeFor(e).isNetworkError) {
                url.recordTimeout()
            }
            Logger2.log(4, e)
            PingCache.responseCodes.remove(url)
        } catch (e: Throwable) {
            Logger2.logThrowable(e)
            PingCache.responseCodes.remove(url)
        }
    }

    return lastResponseCode == 200
}

/**
 * Returns an unconnected HEAD request, or null if opening fails, after passing the mapped status
 * code (or null for non-IO errors) to onError.
 */
fun openPingConnection(
    url: String,
    timeoutMillis: Long?,
    onError: ((Int?) -> Unit)?
): HttpURLConnection? {

    return try {
        // The preference lets the S3 host be redirected; it defaults to the us-east-1 regional
        // endpoint.
        val pingResolver = getPreferences().getString("prefsKeyS3PingResolver", "s3.us-east-1.amazonaws.com")!!

        // URLs that do not contain the global S3 host are left unchanged.
        val constructedUrl = url.replace("s3.amazonaws.com", pingResolver)

        (URL(constructedUrl).openConnection() as HttpURLConnection).also {
            it.requestMethod = "HEAD"

            if (timeoutMillis != null) {
                // Only the connect timeout is set, so reading the response can still wait longer
                // than timeoutMillis.
                it.connectTimeout = timeoutMillis.toInt()
            }
        }

    } catch (e: IOException) {
        val statusCode = statusCodeFor(e)
        if (statusCode.isNetworkError) {
            url.recordTimeout()
        }
        Logger2.warn(e)
        onError?.invoke(statusCode)
        null
    } catch (e: Throwable) {
        Logger2.logThrowable(e)
        onError?.invoke(null)
        null
    }
}

/**
 * Recurses once per attempt, so the stack depth equals the number of pings made in this cycle.
 */
fun <T> AsyncContext<T>.runPingingCycleFor(
    url: String,
    iteration: Int,
    intervalSeconds: Float,
    startTime: Long,
    timeoutSeconds: Int,
    keepPinging: ((T, String) -> Boolean)?
) : Boolean? {
    // For example, 45 s at 2.5 s gives 18 attempts, while 2 s gives 0.8, which is raised to 1, so
    // at least one ping is always made.
    val allowedIterations =
        max(
            if ((timeoutSeconds / intervalSeconds) < 1f)
                1f
            else
                timeoutSeconds / intervalSeconds,
            1.0f
        )

    Logger2.trace(
        "Ping static check cycle: $iteration, allowedIters: ${allowedIterations}, url: $url seconds passed: ${
            (System.currentTimeMillis() - startTime).toInt() / 1000
        }"
    )

    if (keepPinging != null) {
        // A collected context ends the cycle with false rather than null, so it is reported as a
        // failure, not a cancellation.
        val context = contextReference.get() ?: return false
        val gotCancelled = !keepPinging(context, url)
        if (gotCancelled) {
            Logger2.trace("Ping cycle cancelled")
            return null
        }
    }

    // Checked before pinging, so with 18 allowed attempts iteration 19 returns false without a
    // request; real elapsed time also includes each request's duration.
    val isPastTimeout = iteration > allowedIterations

    return if (isPastTimeout)
        false
    else if (isLinkAvailable(url))
        true
    else {
        // Waits only after a failed ping, so a link that is ready on the first attempt returns
        // without any delay.
        SystemClock.sleep((1000 * intervalSeconds).toLong())
        runPingingCycleFor(url, iteration + 1, intervalSeconds, startTime, timeoutSeconds, keepPinging)
    }
}
