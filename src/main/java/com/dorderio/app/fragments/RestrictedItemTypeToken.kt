/*
 * Gson TypeToken subclass that captures RestrictedTemplate as its generic type.
 */
package com.dorderio.app.fragments

import com.google.gson.reflect.TypeToken
import com.dorderio.app.model.RestrictedTemplate

class RestrictedItemTypeToken : TypeToken<RestrictedTemplate>()
