package com.dorderio.core.util

/** [text] as a name to show ([String.normalized]): "HELLO_WORLD" gives "Hello World" */
fun normalized(text: String): String = text.normalized()
