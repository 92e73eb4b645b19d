@file:JvmName("JsonKt")

package com.dorderio.core.util

import android.os.Bundle
import com.dorderio.core.base.gson
import com.google.gson.reflect.TypeToken
import logging.logError

/*
 * The JSON shapes that HelpersKt.kt's serialized()/deserialize()/getSerialized() do not take:
 * a type given as a type argument instead of a TypeToken, the JSON as an argument, a Bundle entry
 * read in one call. They read and write through the app's one Gson, like those.
 */

/** The object of type [T] read from [json], or null (logged) when it is not valid JSON of [T]. */
fun <T> deserialize(json: String, typeToken: TypeToken<T>): T? = try {
    gson.fromJson<T>(json, typeToken.type)
} catch (e: Exception) {
    logError(Exception("${typeToken.type} cannot be deserialized from $json", e))
    null
}

/** The object of type [T] read from this JSON, or null (logged) when it is not valid JSON of [T]. */
inline fun <reified T> String.deserialize(): T? = deserialize(this, object : TypeToken<T>() {})

/** The object of type [T] read from the JSON text at [key], or null when there is none or it is invalid. */
fun <T> Bundle.deserialize(key: String, typeToken: TypeToken<T>): T? = getString(key)?.let { deserialize(json = it, typeToken = typeToken) }

/** The object of type [T] read from the JSON text at [key], or null when there is none or it is invalid. */
inline fun <reified T> Bundle.getSerialized(key: String): T? = this.deserialize(key, object : TypeToken<T>() {})

/** This object as JSON text. */
val Any.jsonString: String
    get() = gson.toJson(this)

/** This object as JSON text, written as the type [T] so that the types of its elements are kept too. */
inline fun <reified T> T.serialized(): String = gson.toJson(this, object : TypeToken<T>() {}.type)
