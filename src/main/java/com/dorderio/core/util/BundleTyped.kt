package com.dorderio.core.util

import android.os.Bundle
import com.google.gson.reflect.TypeToken

/** Keeps [value] under [key] as JSON of the type [typeToken] names; see [putSerialized]. */
fun <T> Bundle.putTyped(key: String, value: T, typeToken: TypeToken<T>) = putSerialized(key, value, typeToken)

/** Keeps [value] under [key] as JSON of its type [T]; see [putSerialized]. */
inline fun <reified T> Bundle.putTyped(key: String, value: T) = putSerialized(key, value, object : TypeToken<T>() {})
