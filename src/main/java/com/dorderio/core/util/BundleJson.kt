@file:JvmName("HelpersKt")
@file:JvmMultifileClass

package com.dorderio.core.util

import android.os.Bundle
import com.google.gson.reflect.TypeToken

/*
 * Bundle entries holding an object as JSON text, under the names the Java callers use through
 * HelpersKt. They read and write like Json.kt's [deserialize] and [jsonString].
 */

/** The object of type [T] read from the JSON text at [key], or null when there is none or it is invalid. */
fun <T> Bundle.getDeserialized(key: String, typeToken: TypeToken<T>): T? = deserialize(key, typeToken)

/** The object of type [T] read from the JSON text at [key], or null when there is none or it is invalid. */
fun <T> Bundle.getJson(key: String, typeToken: TypeToken<T>): T? = deserialize(key, typeToken)

/** Stores [value] at [key] as JSON text (null removes the entry). */
fun Bundle.putJson(key: String, value: Any?) {
    if (value == null) remove(key) else putString(key, value.jsonString)
}
