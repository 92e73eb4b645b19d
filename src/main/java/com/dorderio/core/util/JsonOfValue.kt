package com.dorderio.core.util

import com.dorderio.core.base.gson

/** [value] as JSON, for callers that pass it rather than call [Any.serialized] on it; "null" for null */
fun serialized(value: Any?): String = gson.toJson(value)
