package com.dorderio.app.utilities

import org.json.JSONObject

/** `json[key] = value`: puts [value] under [key] (a null value removes the key). */
operator fun JSONObject.set(key: String, value: Any?) {
    put(key, value)
}
