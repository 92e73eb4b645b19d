package com.dorderio.core.util

/** This key ("HELLO_WORLD", "a4_paper") as a name to show ("Hello World", "A4 Paper"); see [String.normalized]. */
val String.normalized: String
    @JvmName("normalizedName") get() = normalized()
