package com.dorderio.app.model

import com.google.gson.reflect.TypeToken
import entities.ThumbState

/**
 * The subclass captures ThumbState as a Gson deserialization type.
 */
class ElementTypeToken : TypeToken<ThumbState>()
