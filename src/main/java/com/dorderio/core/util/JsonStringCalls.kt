package com.dorderio.core.util

import org.json.JSONObject

/** The text under [name] in [jo], or [fallback] when there is none; see [JSONObject.optStringNull]. */
fun optStringNull(jo: JSONObject, name: String, fallback: String? = null): String? = jo.optStringNull(name, fallback)
