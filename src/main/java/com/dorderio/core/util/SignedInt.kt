package com.dorderio.core.util

/**
 * This text as a whole number with an optional sign ("-1", "+12", "7"); null when it is anything
 * else (empty, a fraction, or out of Int's range).
 */
val String.signedInt: Int?
    get() = toIntOrNull()
