/*
 * Gson TypeToken subclass that captures CachedAccount as its generic type.
 */
package com.dorderio.app.fragments

import com.google.gson.reflect.TypeToken
import com.dorderio.app.model.CachedAccount

class TemplateFormatTypeToken : TypeToken<CachedAccount>()
