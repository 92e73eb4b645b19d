package com.dorderio.core.util

import android.os.Bundle
import com.google.gson.reflect.TypeToken

/*
 * The JSON of values as some screens ask for it: with the type given by a [TypeToken].
 */

/** [value] as JSON, written as the type of [typeToken]; see [serialized]. */
fun <T> toJsonString(value: T, typeToken: TypeToken<out T>): String = value.serialized(typeToken)

/** Keeps [value] under [key] as JSON of the type of [typeToken]; [getSerialized] reads it back. */
fun <T> Bundle.putJson(key: String, value: T, typeToken: TypeToken<out T>) = putString(key, value.serialized(typeToken))
