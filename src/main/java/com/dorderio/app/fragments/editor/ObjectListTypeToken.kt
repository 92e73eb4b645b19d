package com.dorderio.app.fragments.editor

import com.google.gson.reflect.TypeToken
import entities.RestrictedTemplate

/**
 * Gson type token whose type argument is RestrictedTemplate itself.
 */
class ObjectListTypeToken : TypeToken<RestrictedTemplate>()
