/*
 * Gson type token that captures RestrictedTemplate as a runtime Type.
 */
package com.dorderio.app.fragments.editor

import com.google.gson.reflect.TypeToken
import com.dorderio.app.model.RestrictedTemplate

class ObjectListTypeToken : TypeToken<RestrictedTemplate>()
