package com.dorderio.app.utilities

import android.content.Context
import com.dorderio.core.util.scopeOf
import http.closeConnection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/*
 * The pings of PingKt.kt under the forms the services call them: the answer of a link that exists
 * as its HTTP status alone, and the wait for a link that is being made with callbacks that leave
 * out the caller.
 */

/**
 * Checks that the file at [url] can be fetched and hands [completion] the caller and the HTTP
 * status (null without an answer). [taskTitle], [description] or [reason] names the check in the
 * log. The connection is closed afterwards, whatever [completion] returns. See
 * [pingForExistingLink].
 */
fun <T> pingForExistingLink(
    url: String,
    caller: T,
    timeoutSeconds: Int = 45,
    taskTitle: String? = null,
    description: String? = null,
    reason: String? = null,
    completion: (T, status: Int?) -> Boolean
) = pingForExistingLink(url, caller, timeoutSeconds, taskTitle ?: description ?: reason ?: "Ping") { target, connection, status ->
    completion(target, status)
    connection?.closeConnection()
    true
}

/**
 * Checks in [scope] (by default the caller's) that the file at [url] can be fetched, and hands
 * [isDone] the caller and whether it answered 200.
 */
fun <T> pingForExistingLink(url: String, caller: T, scope: CoroutineScope = scopeOf(caller), isDone: (T, Boolean) -> Unit) {
    scope.launch(Dispatchers.IO) {
        val (connection, status) = pingForExistingLinkSynchronously(url, 45, "Ping")
        connection?.closeConnection()

        withContext(Dispatchers.Main) {
            isDone(caller, status == 200)
        }
    }
}

/**
 * Pings the link that is being made at [url] for up to [timeoutSeconds] (longer while the servers
 * are busy): [onConnectionTrouble] gets the message about busy servers, and [completion] whether
 * the file is there and whether the server could be reached. See [pingForLinkThatIsGenerating].
 */
fun <T : Context> pingForLinkThatIsGenerating(
    url: String,
    caller: T,
    timeoutSeconds: Int,
    keepPinging: (T, String) -> Boolean,
    onConnectionTrouble: (stringRes: Int) -> Unit,
    completion: (success: Boolean, available: Boolean) -> Unit
) = pingForLinkThatIsGenerating(url, caller, timeoutSeconds, keepPinging, { _: T, stringRes: Int -> onConnectionTrouble(stringRes) }) { _: T, success: Boolean, available: Boolean ->
    completion(success, available)
}

/** Pings the link that is being made at this address; see the other [pingForLinkThatIsGenerating]. */
@JvmName("pingForLinkThatIsGeneratingAt")
fun <T : Context> String.pingForLinkThatIsGenerating(
    caller: T,
    timeoutSeconds: Int,
    keepPinging: (T, String) -> Boolean,
    onConnectionTrouble: (stringRes: Int) -> Unit,
    completion: (success: Boolean, available: Boolean) -> Unit
) = pingForLinkThatIsGenerating(this, caller, timeoutSeconds, keepPinging, onConnectionTrouble, completion)
