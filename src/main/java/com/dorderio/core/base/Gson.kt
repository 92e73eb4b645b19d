@file:JvmName("GsonKt")

package com.dorderio.core.base

import com.google.gson.Gson
import com.google.gson.GsonBuilder

/**
 * The app's one [Gson] instance, for reading and writing the JSON that the server sends and the
 * app caches in preferences and intent extras. Gson instances are thread-safe, so it is shared.
 */
val gson: Gson = GsonBuilder().create()

/** [gson], for callers that ask for it with a call. */
fun gson(): Gson = gson
