package com.dorderio.core.util

/** The string, or null when it is null, empty or only whitespace */
fun String?.nullIfBlank(): String? = this?.takeIf { it.isNotBlank() }
