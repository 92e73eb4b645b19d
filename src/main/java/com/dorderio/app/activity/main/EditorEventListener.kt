/*
 * Keeps, for each event name, a map from callback id to callback. subscribe and subscribeOnce fill
 * it, and dispatch drains it. Both subscribe paths hold lock while they create an id and register
 * it. dispatch copies the callbacks under the same lock and then runs them outside it, so a
 * callback can subscribe again without waiting on lock. An id with the "once" prefix marks a
 * one-shot entry that dispatch removes.
 */
package com.dorderio.app.activity.main

import org.json.JSONArray
import org.json.JSONObject

import java.util.LinkedHashMap
import java.util.Random

class EditorEventListener {
    private val lock = Object()

    private val callbackLock = Object()

    /**
     * Event name to callback id to callback; the LinkedHashMap keeps registration order, which
     * dispatch follows.
     */
    private var callbacks: MutableMap<String, MutableMap<String, (JSONObject, JSONArray, String?) -> Unit>> = LinkedHashMap()
    private var pendingCallbacks: MutableMap<String, (String, String, JSONObject, JSONArray, String?) -> Unit> = LinkedHashMap()

    fun registerCallback(eventName: String, callbackId: String, callback: (JSONObject, JSONArray, String?) -> Unit): String {
        var origin = callbacks[eventName]

        if (origin == null) {
            origin = LinkedHashMap()
            callbacks[eventName] = origin
        }

        origin[callbackId] = callback

        return callbackId
    }

    fun subscribe(eventName: String, callback: (JSONObject, JSONArray, String?) -> Unit) {
        synchronized(lock) {
            val callbackId = generateId()

            registerCallback(eventName, callbackId, callback)
        }
    }

    fun generateId(): String {
        // Nanosecond time with a random 0–998 appended, so time 123456789 and 42 give
        // "12345678942"; these ids never begin with "once", so dispatch never drops them.
        return System.nanoTime().toString() + Random().nextInt(999)
    }

    fun subscribeOnce(eventName: String, callback: (JSONObject, JSONArray, String?) -> Unit): String {
        synchronized(lock) {
            val callbackId = "once"+generateId()

            registerCallback(eventName, callbackId, { json, array, text ->
                // Callbacks registered this way are serialised among themselves
                synchronized(callbackLock) {
                    callback(json, array, text)
                }
            })

            return callbackId
        }
    }

    /**
     * Hands the editor's event [eventName] to the callbacks registered for it, in registration
     * order; a callback registered with [subscribeOnce] is removed before it runs. Returns whether
     * any callback took the event.
     */
    fun dispatch(eventName: String, json: JSONObject, array: JSONArray, text: String?): Boolean {
        val targets = synchronized(lock) {
            val registered = callbacks[eventName] ?: return false
            // The copy is taken before the one-shot ids are removed, so those callbacks still run
            // on this dispatch but not on later ones.
            val all = registered.values.toList()
            registered.keys.removeAll { it.startsWith("once") }
            all
        }
        targets.forEach { it(json, array, text) }
        return targets.isNotEmpty()
    }
}
