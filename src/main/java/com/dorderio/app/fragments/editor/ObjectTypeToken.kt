package com.dorderio.app.fragments.editor

import com.google.gson.reflect.TypeToken
import entities.RestrictedTemplate

/**
 * Gson type token for deserializing a single RestrictedTemplate.
 */
class ObjectTypeToken : TypeToken<RestrictedTemplate>()
