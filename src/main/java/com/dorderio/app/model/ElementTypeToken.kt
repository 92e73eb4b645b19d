/*
 * Gson type token for ThumbState, for calls that need a Type.
 */
package com.dorderio.app.model

import com.google.gson.reflect.TypeToken
import com.dorderio.app.model.ThumbState

class ElementTypeToken : TypeToken<ThumbState>()
