package com.dorderio.app.model

import com.google.gson.reflect.TypeToken

/**
 * Gson type of a JSON object whose values are string lists, such as the marketplace's
 * `{"provider": ["provider_name", ...]}`.
 */
class StringListMapTypeToken : TypeToken<Map<String, MutableList<String>>>()
