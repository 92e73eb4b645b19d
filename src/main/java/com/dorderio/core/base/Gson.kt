@file:JvmName("GsonKt")

package com.dorderio.core.base

import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.Licenseable
import com.dorderio.app.model.Media
import com.dorderio.core.util.DateSerialization
import com.dorderio.core.util.IntBooleanDeserialization
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializer
import java.util.Date

/**
 * The app's one [Gson] instance, for reading and writing the JSON that the server sends and the
 * app caches in preferences and intent extras, with the app's adapters for booleans sent as 0/1 and
 * for dates. Gson instances are thread-safe, so it is shared.
 */
val gson: Gson = GsonBuilder()
    .registerTypeAdapter(Boolean::class.javaObjectType, IntBooleanDeserialization.INSTANCE)
    .registerTypeAdapter(Boolean::class.javaPrimitiveType, IntBooleanDeserialization.INSTANCE)
    .registerTypeAdapter(Date::class.java, DateSerialization.INSTANCE)
    // A licenseable passed to the payment screens is a picker's stock photo (a Media, whose type is a number) or element
    .registerTypeAdapter(Licenseable::class.java, JsonDeserializer { json, _, context ->
        context.deserialize<Licenseable>(json, if (json.asJsonObject["type"]?.asJsonPrimitive?.isNumber == true) Media::class.java else EditorElement::class.java)
    })
    // Maps keyed by objects (a scheduled post's (target, time) pairs) as [key, value] pairs that read back
    .enableComplexMapKeySerialization()
    .create()

/** [gson], for callers that ask for it with a call. */
fun gson(): Gson = gson
