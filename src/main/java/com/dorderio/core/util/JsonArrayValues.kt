package com.dorderio.core.util

import org.json.JSONArray

/** Whether this array holds [value] (compared with equals, so "a" matches the string "a"). */
fun JSONArray.containsValue(value: Any?): Boolean = (0 until length()).any { opt(it) == value }
