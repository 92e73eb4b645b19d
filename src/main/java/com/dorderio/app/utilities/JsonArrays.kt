@file:JvmName("JsonArraysKt")

package com.dorderio.app.utilities

import org.json.JSONArray
import org.json.JSONObject

/*
 * Walking the objects of a JSON array as the server sends lists: entries that are not JSON
 * objects (null, numbers, text) are skipped.
 */

/** Runs [action] on each JSON object of this array, in order. */
inline fun JSONArray.forEachJsonObject(action: (JSONObject) -> Unit) {
    for (i in 0 until length())
        optJSONObject(i)?.let(action)
}

/**
 * Adds to [destination] what [transform] makes of each JSON object of this array, leaving out
 * the objects it makes null of, and returns [destination]; without an array (a list the answer
 * lacks), [destination] stays as it was.
 */
inline fun <R, C : MutableCollection<in R>> JSONArray?.mapJsonObjectsTo(destination: C, transform: (JSONObject) -> R?): C {
    this?.forEachJsonObject { jsonObject -> transform(jsonObject)?.let { destination.add(it) } }
    return destination
}

/** What [transform] makes of each JSON object of [array], added to [destination]; see [JSONArray.mapJsonObjectsTo]. */
@JvmName("mapJsonObjectsOf")
inline fun <R : Any, C : MutableCollection<in R>> mapJsonObjectsTo(array: JSONArray, destination: C, transform: (JSONObject) -> R?): C =
    array.mapJsonObjectsTo(destination, transform)

/** The JSON objects of this array that [predicate] accepts, in order. */
inline fun JSONArray.filterObjects(predicate: (JSONObject) -> Boolean): List<JSONObject> =
    mapJsonObjectsTo(ArrayList()) { it.takeIf(predicate) }

/** Whether [array] holds [element] (compared with equals, as JSONArray stores it). */
fun jsonArrayContains(array: JSONArray, element: Any?): Boolean = (0 until array.length()).any { array.opt(it) == element }
