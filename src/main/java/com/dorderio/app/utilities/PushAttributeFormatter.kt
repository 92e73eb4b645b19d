package com.dorderio.app.utilities

/**
 * Writes one attribute of a push notification as `"key": "value"`, for the log line that lists
 * them (`entries.joinToString(transform = PushAttributeFormatter)`).
 */
object PushAttributeFormatter : (Map.Entry<String, String>) -> CharSequence {
    override fun invoke(attribute: Map.Entry<String, String>): CharSequence = "\"${attribute.key}\": \"${attribute.value}\""
}
