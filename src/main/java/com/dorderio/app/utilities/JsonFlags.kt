package com.dorderio.app.utilities

import org.json.JSONObject

/**
 * Whether [json] sets the flag [key]: the key holds `true` (or "true"). A missing key, another
 * value or no object at all means the flag is off.
 */
fun hasFlag(json: JSONObject?, key: String): Boolean = json?.optBoolean(key, false) == true
